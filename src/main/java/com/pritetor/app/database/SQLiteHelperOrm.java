package com.pritetor.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pritetor.app.bean.Column;
import com.pritetor.app.bean.FavMedia;
import com.pritetor.app.bean.Praise;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.bean.User;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * 本地数据库：栏目、用户、点赞、浏览/离线记录、收藏
 */
public class SQLiteHelperOrm extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "pritetor.db";
	private static final int DATABASE_VERSION = 2;

	private Dao<Column, String> columnDao;
	private Dao<RecordData, String> recordDao;
	private Dao<Praise, String> praiseDao;
	private Dao<FavMedia, String> favDao;
	private Dao<User, String> userDao;

	public SQLiteHelperOrm(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Column.class);
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Praise.class);
			TableUtils.createTable(connectionSource, RecordData.class);
			TableUtils.createTable(connectionSource, FavMedia.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Column.class, true);
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Praise.class, true);
			TableUtils.dropTable(connectionSource, RecordData.class, true);
			TableUtils.dropTable(connectionSource, FavMedia.class, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		onCreate(database, connectionSource);
	}

	public Dao<Column, String> getColumnDao() throws SQLException {
		if (columnDao == null) {
			columnDao = getDao(Column.class);
		}
		return columnDao;
	}

	public Dao<RecordData, String> getRecordDao() throws SQLException {
		if (recordDao == null) {
			recordDao = getDao(RecordData.class);
		}
		return recordDao;
	}

	public Dao<Praise, String> getPraiseDao() throws SQLException {
		if (praiseDao == null) {
			praiseDao = getDao(Praise.class);
		}
		return praiseDao;
	}

	public Dao<FavMedia, String> getFavDao() throws SQLException {
		if (favDao == null) {
			favDao = getDao(FavMedia.class);
		}
		return favDao;
	}

	public Dao<User, String> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(User.class);
		}
		return userDao;
	}
}
