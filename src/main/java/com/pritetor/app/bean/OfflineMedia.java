/*
 * ORMLite row for table "Offline" that stores a snapshot of a GMedia's text fields together with
 * the date it was saved.
 */
package com.pritetor.app.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Offline")
public class OfflineMedia {
	/**
	 * Keyed by the article id, so each article maps to one row in this table.
	 */
	@DatabaseField(id = true)
	public String articleid;
	
	@DatabaseField
	public String type;
	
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
	public Date offlineDate;
	
	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	OfflineMedia() {
	
	}
	
	/**
	 * type is not copied from the GMedia, so it stays null. copyfrom has no column here.
	 */
	public OfflineMedia(GMedia gMedia, Date offLineDate) {
		this.articleid = gMedia.articleid;
		this.title = gMedia.title;
		this.description = gMedia.description;
		this.auther = gMedia.auther;
		this.keywords = gMedia.keywords;
		this.content = gMedia.content;
		this.updateTime = gMedia.updateTime;
		this.createTime = gMedia.createTime;
		this.smallImageUrl = gMedia.smallImageUrl;
		this.praiseCount = gMedia.praiseCount;
		this.offlineDate = offLineDate;
	}
}
