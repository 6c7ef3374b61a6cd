/*
 * Maps a user account to the ORMLite "User" table keyed by username, filled either from a JSON
 * object or from explicit values; updateUser refreshes an existing instance from the same JSON
 * shape.
 */
package com.pritetor.app.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "User")
public class User {

	User() {
    }
	
	public User(JSONObject json) {
		try {
			// getString throws JSONException when a key is absent, and the catch then leaves this
			// and every later field unset, so only userimage is optional.
			username = json.getString("username");
			mobile = json.getString("mobile");
			if (json.has("userimage")) {
				userimage = json.getString("userimage");
			}
			address = json.getString("address");
			nickname = json.getString("nickname");
			score = json.getString("score");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * username is the table's primary key.
	 */
	@DatabaseField(id = true)
	public String username;
	
	@DatabaseField
	public String mobile;
	
	@DatabaseField
	public String userimage;
	
	@DatabaseField
	public String address;
	
	@DatabaseField
	public String nickname;
	
	@DatabaseField
	public String score;
	
	/**
	 * thirdid and from are stored, but nothing here assigns them.
	 */
	@DatabaseField
	public String thirdid;
	
	@DatabaseField
	public String from;
	
	
	/**
	 * Overwrites this instance in place by the constructor's rules; if a key is missing, fields
	 * read before it are already replaced while later ones keep their old values.
	 */
	public void updateUser(JSONObject json) {
		try {
			username = json.getString("username");
			mobile = json.getString("mobile");
			if (json.has("userimage")) {
				userimage = json.getString("userimage");
			}
			address = json.getString("address");
			nickname = json.getString("nickname");
			score = json.getString("score");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public User(String username, String nickname, String userimage, 
			String mobile, String address) {
		this.username = username;
		this.mobile = mobile;
		this.userimage = userimage;
		this.address = address;
		this.nickname = nickname;
	}
	
	
	
	/**
	 * Lists five fields; score, thirdid and from are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("username=").append(username);
		sb.append(", ").append("mobile=").append(mobile);
		sb.append(", ").append("userimage=").append(userimage);
		sb.append(", ").append("nickname=").append(nickname);
		sb.append(", ").append("address=").append(address);
		return sb.toString();
	}
	
}
