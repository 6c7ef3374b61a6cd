/*
 * ORMLite row for table "Fav" that records an item a user marked as a favorite, with its type and
 * the time it was recorded. checkFav reports whether the logged-in user has a row for a given id.
 */
package com.pritetor.app.bean;

import com.pritetor.app.AppManager;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;

@DatabaseTable(tableName = "Fav")
public class FavMedia {
	/**
	 * The primary key is fid alone, even though checkFav matches on both fid and username.
	 */
	@DatabaseField(id = true)
	public String fid;
	
	@DatabaseField
	public int type;
	
	@DatabaseField
	public String username;
	
	@DatabaseField
	public Date recordDate;
	
	/**
	 * No-argument constructor that ORMLite uses to build rows read from the table.
	 */
	FavMedia() {
		
	}
	
	public FavMedia(String id, int fType, String uName, Date date) {
		this.fid = id;
		this.type = fType;
		this.username = uName;
		this.recordDate = date;
	}
	
	/**
	 * Returns false when no user is logged in, when no row matches, or when the query throws.
	 */
	public static boolean checkFav(String id) {
		if(AppManager.getContext().isLogin()) {
			SQLiteHelperOrm helper = OpenHelperManager.getHelper(AppManager.getContext(),SQLiteHelperOrm.class);
	    	try {
				Dao<FavMedia, String> simpleDao = helper.getFavDao();
				QueryBuilder<FavMedia, String> queryBuilder = simpleDao.queryBuilder();
				queryBuilder.where().eq("fid", id).and().eq("username", AppManager.getContext().getUserName());
				PreparedQuery<FavMedia> preparedQuery = queryBuilder.prepare();
				FavMedia favMedia = simpleDao.queryForFirst(preparedQuery);
				if(favMedia != null) {
					return true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
