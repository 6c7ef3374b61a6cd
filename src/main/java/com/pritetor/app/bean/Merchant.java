/*
 * One item that can be exchanged for points, parsed from JSON by copying each present key into a
 * string field; score becomes exchangeScore and imageurl becomes imageUrl. Being Serializable, it
 * can be put into an Intent extra or a Bundle.
 */
package com.pritetor.app.bean;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 积分商城的商品。weight "0" is a plain item; any other value puts it in the header pager.
 */
public class Merchant implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;

	public String name;

	/** never null, "0" when the server sends none */
	public String weight = "0";

	/** 剩余数量 */
	public String remainCount;

	/** 兑换所需积分 */
	public String exchangeScore;

	/** 市场价 */
	public String marketPrice;

	public String description;

	public String imageUrl;

	/**
	 * A field whose key is absent stays null, except weight, which keeps "0". An exception
	 * part-way leaves the later fields unset.
	 */
	public Merchant(JSONObject jsonObject) {
		try {
			if (jsonObject.has("id")) {
				this.id = jsonObject.getString("id");
			}
			if (jsonObject.has("name")) {
				this.name = jsonObject.getString("name");
			}
			if (jsonObject.has("weight")) {
				this.weight = jsonObject.getString("weight");
			}
			if (jsonObject.has("remaincount")) {
				this.remainCount = jsonObject.getString("remaincount");
			}
			if (jsonObject.has("score")) {
				this.exchangeScore = jsonObject.getString("score");
			}
			if (jsonObject.has("marketprice")) {
				this.marketPrice = jsonObject.getString("marketprice");
			}
			if (jsonObject.has("description")) {
				this.description = jsonObject.getString("description");
			}
			if (jsonObject.has("imageurl")) {
				this.imageUrl = jsonObject.getString("imageurl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
