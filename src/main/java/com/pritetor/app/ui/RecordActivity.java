package com.pritetor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.R;
import com.pritetor.app.adapter.RecordListAdapter;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.GSShowTipView;
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * 阅读记录：数据库中saveType为0的记录，最新的在前。OfflineActivity以同样方式列出离线文章
 */
public class RecordActivity extends GSNetworkActivity {
	protected ListViewCompat mListView;
	private RecordListAdapter adapter;
	private ArrayList<Object> recordList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		getSupportActionBar().setHomeButtonEnabled(true);
		showTipView = (GSShowTipView) findViewById(R.id.tipView);
		mListView = (ListViewCompat) findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RecordData media = (RecordData) recordList.get(position);
				SlideView slideView = media.slideView;
				// 行没有处于滑动或打开状态时才打开文章
				if (!slideView.isMoveClick() && slideView.close() && slideView.getScrollX() == 0 && 
						(getLastSlideViewWithStatusOn() == null || getLastSlideViewWithStatusOn().getScrollX() == 0)) {
					Intent intent = new Intent(RecordActivity.this, NewsDetailActivity.class);
					intent.putExtra("articleid", media.recordID);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 每次回到界面都重新读取，阅读后的记录排到最前
	 */
	@Override
	protected void onResume() {
		super.onResume();
		recordList = new ArrayList<Object>();
		SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(this, SQLiteHelperOrm.class);
		try {
			Dao<RecordData, String> recordDao = databaseHelper.getRecordDao();
			recordList.addAll(recordDao.queryBuilder().orderBy("recordDate", false).where().eq("saveType", getSaveType()).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mListView.setAdapter(createAdapter(recordList));
		if (recordList.size() == 0) {
			showTipView.setVisibility(View.VISIBLE);
			showTipView.updateShowTip(GSShowTipView.SHOW_NO_DATA);
		} else {
			showTipView.setVisibility(View.GONE);
		}
	}
	
	protected int getSaveType() {
		return 0;
	}
	
	protected ListAdapter createAdapter(ArrayList<Object> list) {
		adapter = new RecordListAdapter(this, list, mListView);
		return adapter;
	}
	
	protected SlideView getLastSlideViewWithStatusOn() {
		return adapter.mLastSlideViewWithStatusOn;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
