/*
 * ORMLite row for table "Column", holding the id and name of a column. The JSON constructor reads
 * them from "catid" and "catname", and both public constructors set isShow to true.
 */
package com.pritetor.app.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Column")
public class Column {
	
	@DatabaseField(id = true)
	public String cid;
	
	@DatabaseField
	public String cname;
	
	@DatabaseField
	public boolean isShow;
	
	Column() {
		
	}
	
	public Column(String id, String name) {
		cid = id;
		cname = name;
		isShow = true;
	}
	
	/**
	 * If "catid" or "catname" is missing, the exception skips the isShow assignment, so isShow
	 * stays false.
	 */
	public Column(JSONObject jsonObject) {
		try {
			cid = jsonObject.getString("catid");
			cname = jsonObject.getString("catname");
			isShow = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("cid").append(cid);
		builder.append(", ").append("cname=").append(cname);
		return builder.toString();
	}
}
