package com.pritetor.app.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Praise")
public class Praise {
	/**
	 * saveType 0 is looked up for articles in GMedia and 1 for comments in Comment. Rows are keyed
	 * by praiseKey, saveType and praiseId joined, so an article and a comment may share an id.
	 */
	@DatabaseField(id = true)
	public String praiseKey;

	@DatabaseField(uniqueCombo = true)
	public String praiseId;
	
	@DatabaseField(uniqueCombo = true)
	public int saveType;
	
	Praise() {
		
	}
	
	public Praise(String idString , int type) {
		this.praiseId = idString;
		this.saveType = type;
		this.praiseKey = type + "-" + idString;
	}
}
