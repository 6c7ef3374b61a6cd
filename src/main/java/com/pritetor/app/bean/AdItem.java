/*
 * ORMLite row for table "AdItem", keyed by aid, which is filled from and written back as the JSON
 * key "id". The JSON constructor copies each key that is present. toJSONObject writes the id plus
 * every non-empty field, and it returns null when the row has no id.
 */
package com.pritetor.app.bean;

import com.pritetor.app.common.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "AdItem")
public class AdItem {
	@DatabaseField(id = true)
	public String aid;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public String spaceid;
	
	@DatabaseField
	public String spacename;
	
	@DatabaseField
	public String imageurl;
	
	@DatabaseField
	public String link;
	
	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	AdItem() {
		
	}
	
	public AdItem(JSONObject jsonObject) {
		// Keys are read in order inside one try, so an exception leaves the fields after it null.
		try {
			if(jsonObject.has("id")){
				this.aid = jsonObject.getString("id");
			}
			if(jsonObject.has("name")){
				this.name = jsonObject.getString("name");
			}
			if(jsonObject.has("spaceid")){
				this.spaceid = jsonObject.getString("spaceid");
			}
			if(jsonObject.has("spacename")){
				this.spacename = jsonObject.getString("spacename");
			}
			if(jsonObject.has("imageurl")){
				this.imageurl = jsonObject.getString("imageurl");
			}
			if(jsonObject.has("link")){
				this.link = jsonObject.getString("link");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject toJSONObject() {
		JSONObject contentObject = new JSONObject();
		try {
			contentObject.put("id", this.aid);
			if(!StringUtils.isEmpty(name)){
				contentObject.put("name", this.name);
			}
			if(!StringUtils.isEmpty(spaceid)){
				contentObject.put("spaceid", this.spaceid);
			}
			if(!StringUtils.isEmpty(spacename)){
				contentObject.put("spacename", this.spacename);
			}
			if(!StringUtils.isEmpty(imageurl)){
				contentObject.put("imageurl", this.imageurl);
			}
			if(!StringUtils.isEmpty(link)){
				contentObject.put("link", this.link);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// org.json's put removes a key when given null, so a null aid leaves no "id" and the
		// method returns null.
		if(!contentObject.has("id")) {
			contentObject = null;
		}
		return contentObject;
	}
	
}
