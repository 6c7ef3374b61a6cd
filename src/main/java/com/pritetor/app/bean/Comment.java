/*
 * Comment record parsed from JSON. When the reply carries a "praise" field, the constructor also
 * looks in the Praise table for a row with this id and saveType 1 to set hasPraised. toJSONString
 * writes a compact form that uses the one-letter keys b, p, t and n.
 */
package com.pritetor.app.bean;

import com.pritetor.app.AppManager;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public String id;
	
	public String articleid;
	
	public String content;
	
	public String praise;
	
	public String title;
	
	public String remarktime;
	
	public String nickname;
	
	/**
	 * Only set while parsing, and only when "praise" is present. Otherwise it stays false.
	 */
	public boolean hasPraised;
	
	/**
	 * Neither constructor fills this field.
	 */
	public SlideView slideView;
	
	public Comment() {
		
	}
	
	public Comment(JSONObject jsonObject) {
		try{
			if(jsonObject.has("id")){
				this.id = jsonObject.getString("id");
			}
			if(jsonObject.has("articleid")){
				this.articleid = jsonObject.getString("articleid");
			}
			if(jsonObject.has("content")){
				this.content = jsonObject.getString("content");
			}
			// The lookup uses this.id, so "id" must be read before this block. Without an id the
			// query matches on a null praiseId.
			if(jsonObject.has("praise")) {
				this.praise = jsonObject.getString("praise");
				SQLiteHelperOrm helper = OpenHelperManager.getHelper(AppManager.getContext(),SQLiteHelperOrm.class);
				try {
					Dao<Praise, String> praiseDao = helper.getPraiseDao();
					QueryBuilder<Praise, String> queryBuilder = praiseDao.queryBuilder();
					queryBuilder.where().eq("praiseId", this.id).and().eq("saveType", 1);
					PreparedQuery<Praise> preparedQuery = queryBuilder.prepare();
					Praise praise = praiseDao.queryForFirst(preparedQuery);
					if(praise!=null) {
						this.hasPraised = true;
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if(jsonObject.has("title")){
				this.title = jsonObject.getString("title");
			}
			if(jsonObject.has("remarktime")){
				this.remarktime = jsonObject.getString("remarktime");
			}
			// Read after "remarktime", so when both keys are present "creat_at" wins.
			if(jsonObject.has("creat_at")){
				this.remarktime = jsonObject.getString("creat_at");
			}
			if(jsonObject.has("nickname")){
				this.nickname = jsonObject.getString("nickname");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fields that are null are left out, because org.json's put removes a key whose value is null.
	 */
	public String toJSONString() {
		JSONObject mJsonObject = new JSONObject();
		try {
			mJsonObject.put("b", content);
			mJsonObject.put("p", praise);
			mJsonObject.put("t", remarktime);
			mJsonObject.put("n", nickname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mJsonObject.toString();
	}
	
}
