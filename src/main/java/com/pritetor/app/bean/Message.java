/*
 * Plain holder for one server message. It copies each of its seven string keys that is present in
 * the JSON, and any missing key leaves its field null.
 */
package com.pritetor.app.bean;

import org.json.JSONObject;

public class Message {
	
	public String optime;
	
	public String status;
	
	public String merchantid;
	
	public String operation;
	
	public String score;
	
	public String type;
	
	public String username;
	
	public Message() {
		
	}
	
	/**
	 * getString converts non-string JSON values to text, so a numeric score arrives as a string.
	 * An exception stops the copying at that key.
	 */
	public Message(JSONObject jsonObject) {
		try {
			if(jsonObject.has("merchantid")) {
				this.merchantid = jsonObject.getString("merchantid");
			}
			if(jsonObject.has("status")) {
				this.status = jsonObject.getString("status");
			}
			if(jsonObject.has("operation")) {
				this.operation = jsonObject.getString("operation");
			}
			if(jsonObject.has("score")) {
				this.score = jsonObject.getString("score");
			}
			if(jsonObject.has("optime")) {
				this.optime = jsonObject.getString("optime");
			}
			if(jsonObject.has("type")) {
				this.type = jsonObject.getString("type");
			}
			if(jsonObject.has("username")) {
				this.username = jsonObject.getString("username");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
