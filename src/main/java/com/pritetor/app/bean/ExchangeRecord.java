/*
 * Builds one exchange record from JSON, copying createtime, name, score and imageurl as strings.
 * An absent key leaves its field null, and an exception part-way leaves the fields after it unset.
 */
package com.pritetor.app.bean;

import org.json.JSONObject;

/**
 * 积分兑换记录
 */
public class ExchangeRecord {
	/** Unix seconds */
	public String createTime;

	public String name;

	public String score;

	public String smallImageUrl;

	public ExchangeRecord(JSONObject jsonObject) {
		try {
			if (jsonObject.has("createtime")) {
				this.createTime = jsonObject.getString("createtime");
			}
			if (jsonObject.has("name")) {
				this.name = jsonObject.getString("name");
			}
			if (jsonObject.has("score")) {
				this.score = jsonObject.getString("score");
			}
			if (jsonObject.has("imageurl")) {
				this.smallImageUrl = jsonObject.getString("imageurl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
