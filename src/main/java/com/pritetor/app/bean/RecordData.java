package com.pritetor.app.bean;

import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import org.json.JSONObject;

/**
 * Rows are keyed by recordKey, saveType and recordID joined, so one article can be both a reading
 * record and an offline copy. recordID and saveType also form a unique combination.
 */
@DatabaseTable(tableName = "Record")
public class RecordData {
	
	/**
	 * ORMLite uses this no-argument constructor to build objects from database rows.
	 */
	RecordData() {
    }

	@DatabaseField(id = true)
	public String recordKey;

	@DatabaseField(uniqueCombo = true)
	public String recordID;
	
	@DatabaseField
	public String title;
	
	@DatabaseField
	public String description;
	
	@DatabaseField
	public String auther;
	
	@DatabaseField
	public String keywords;
	
	@DatabaseField
	public String content;
	
	@DatabaseField
	public String updateTime;
	
	@DatabaseField
	public String createTime;
	
	@DatabaseField
	public String smallImageUrl;
	
	@DatabaseField
	public String praiseCount;
	
	@DatabaseField
	public String copyfrom;
	
	@DatabaseField
	public Date recordDate;
	
	@DatabaseField(uniqueCombo = true)
	public int saveType;
	
	@DatabaseField
	public int type; 
	
	public SlideView slideView;
	
	public RecordData(GMedia gMedia, Date recordDate, int saveType) {
		this.recordID = gMedia.articleid;
		this.title = gMedia.title;
		this.description = gMedia.description;
		this.auther = gMedia.auther;
		this.keywords = gMedia.keywords;
		this.content = gMedia.content;
		this.updateTime = gMedia.updateTime;
		this.createTime = gMedia.createTime;
		this.smallImageUrl = gMedia.smallImageUrl;
		this.praiseCount = gMedia.praiseCount;
		this.copyfrom = gMedia.copyfrom;
		this.recordDate = recordDate;
		this.saveType = saveType;
		this.recordKey = saveType + "-" + recordID;
	}
	
	
	/**
	 * Each key is copied only when present, so an absent key leaves that field null. If a read
	 * throws, later keys are skipped. recordDate, saveType and recordKey are still set because they
	 * sit outside the try. type is not set here and stays 0.
	 */
	public RecordData(JSONObject json, Date recordDate, int saveType) {
		try {
			if (json.has("id")) {
				this.recordID = json.getString("id");
			}
			if (json.has("auther")) {
				this.auther = json.getString("auther");
			}

			if (json.has("praise")) {
				this.praiseCount = json.getString("praise");
			}
			
			if (json.has("thumb")) {
				this.smallImageUrl = json.getString("thumb");
			}
			
			// "imageurl" takes precedence over "thumb" when both are present
			if (json.has("imageurl")) {
				this.smallImageUrl = json.getString("imageurl");
			}
			
			if (json.has("createtime")) {
				this.createTime = json.getString("createtime");
			}
			
			if (json.has("updatetime")) {
				this.updateTime = json.getString("updatetime");
			}
			
			if (json.has("description")) {
				this.description = json.getString("description");
			}
			
			if (json.has("title")) {
				this.title = json.getString("title");
			}
			if (json.has("content")) {
				this.content = json.getString("content");
			}
			
			if (json.has("copyfrom")) {
				this.copyfrom = json.getString("copyfrom");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		this.recordDate = recordDate;
		this.saveType = saveType;
		this.recordKey = saveType + "-" + recordID;
	}

}
