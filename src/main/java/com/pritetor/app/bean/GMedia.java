/*
 * Serializable article model, built either from server JSON or from a stored RecordData. The JSON
 * constructor also reads two local tables through the ORMLite helper: a Praise row with saveType 0
 * sets hasPraised, and a RecordData row with saveType 1 sets hasOfflined. The RecordData
 * constructor copies stored text fields and does no database lookups.
 */
package com.pritetor.app.bean;

import com.pritetor.app.AppManager;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.Serializable;
import java.sql.SQLException;

import org.json.JSONObject;

public class GMedia implements Serializable {
	public String articleid;
	
	public String topicid;
	
	public String columnid;
	
	public String type;
	
	public String title;
	
	public String description;
	
	public String auther;
	
	public String keywords;
	
	public String content;
	
	public String updateTime;
	
	public String createTime;
	
	public String smallImageUrl;
	
	public String praiseCount;
	
	public String copyfrom;

	public String thumb;
	
	public String thumb2;
	
	public String vediourl;
	/**
	 * 轮播
	 */
	public String banner;
	
	public boolean hasPraised = false;
	
	public boolean hasOfflined = false;
	
	/**
	 * Neither constructor fills this field.
	 */
	public SlideView slideView;
	
	public GMedia(JSONObject jsonObject) {
		// The whole parse runs in one try, so a failure partway through leaves every later field
		// null.
		try {
		// The one "id" value fills articleid, columnid and topicid alike.
		if(jsonObject.has("id")){
			this.articleid = jsonObject.getString("id");
			this.columnid = jsonObject.getString("id");
			this.topicid = jsonObject.getString("id");
		}
		if(jsonObject.has("type")) {
			this.type = jsonObject.getString("type");
		}
		if(jsonObject.has("auther")){
			this.auther = jsonObject.getString("auther");
		}
		// One helper instance serves both the praise and the offline lookups below.
		SQLiteHelperOrm helper = OpenHelperManager.getHelper(AppManager.getContext(),SQLiteHelperOrm.class);
		// The praise lookup only runs when "praise" is present. Otherwise hasPraised keeps its
		// false default.
		if(jsonObject.has("praise")) {
			this.praiseCount = jsonObject.getString("praise");
			try {
				Dao<Praise, String> praiseDao = helper.getPraiseDao();
				QueryBuilder<Praise, String> queryBuilder = praiseDao.queryBuilder();
				queryBuilder.where().eq("praiseId", this.articleid).and().eq("saveType", 0);
				PreparedQuery<Praise> preparedQuery = queryBuilder.prepare();
				Praise praise = praiseDao.queryForFirst(preparedQuery);
				if(praise!=null) {
					this.hasPraised = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// This lookup runs on every JSON parse. It keys on articleid, which is null when the JSON
		// has no "id".
		try {
			Dao<RecordData, String> recordDao = helper.getRecordDao();
			QueryBuilder<RecordData, String> queryBuilder = recordDao.queryBuilder();
			queryBuilder.where().eq("recordID", this.articleid).and().eq("saveType", 1);
			PreparedQuery<RecordData> preparedQuery = queryBuilder.prepare();
			RecordData recordData = recordDao.queryForFirst(preparedQuery);
			if(recordData!=null) {
				this.hasOfflined = true;
			} else {
				this.hasOfflined = false;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Later keys overwrite earlier ones, so smallImageUrl takes "image" over "imageurl" over
		// "thumb". For example, a reply with both "thumb" and "image" keeps the "image" value.
		if(jsonObject.has("thumb")) {
			this.smallImageUrl = jsonObject.getString("thumb");
		}
		if(jsonObject.has("thumb2")) {
			this.thumb2 = jsonObject.getString("thumb2");
		}
		if(jsonObject.has("imageurl")){
			this.smallImageUrl = jsonObject.getString("imageurl");
		}
		if(jsonObject.has("image")){
			this.smallImageUrl = jsonObject.getString("image");
		}
		if(jsonObject.has("banner")) {
			this.banner = jsonObject.getString("banner");
		}
		if(jsonObject.has("createtime")){
			this.createTime = jsonObject.getString("createtime");
		}
		if(jsonObject.has("updatetime")){
			this.updateTime = jsonObject.getString("updatetime");
		}
		if(jsonObject.has("description")){
			this.description = jsonObject.getString("description");
		}
		if(jsonObject.has("title")){
			this.title = jsonObject.getString("title");
		}
		if(jsonObject.has("content")){
			this.content = jsonObject.getString("content");
		}
		if(jsonObject.has("copyfrom")) {
			this.copyfrom = jsonObject.getString("copyfrom");
		}
		if(jsonObject.has("vediourl")){
			this.vediourl = jsonObject.getString("vediourl");
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies eleven stored fields. type, topicid, columnid, thumb, thumb2, vediourl and banner
	 * stay null, and both flags stay false.
	 */
	public GMedia(RecordData recordData) {
			this.articleid = recordData.recordID;
			this.title = recordData.title;
			this.description = recordData.description;
			this.auther = recordData.auther;
			this.keywords = recordData.keywords;
			this.content = recordData.content;
			this.updateTime = recordData.updateTime;
			this.createTime = recordData.createTime;
			this.smallImageUrl = recordData.smallImageUrl;
			this.praiseCount = recordData.praiseCount;
			this.copyfrom = recordData.copyfrom;
	}
	
}
