package com.pritetor.app.ui;

import android.widget.ListAdapter;

import com.pritetor.app.adapter.OfflineListAdapter;
import com.pritetor.app.widget.SlideView;

import java.util.ArrayList;

/**
 * 离线阅读：数据库中saveType为1的离线文章，最新的在前，打开时不联网读取
 */
public class OfflineActivity extends RecordActivity {
	private OfflineListAdapter adapter;
	
	@Override
	protected int getSaveType() {
		return 1;
	}
	
	@Override
	protected ListAdapter createAdapter(ArrayList<Object> list) {
		adapter = new OfflineListAdapter(this, list, mListView);
		return adapter;
	}
	
	@Override
	protected SlideView getLastSlideViewWithStatusOn() {
		return adapter.mLastSlideViewWithStatusOn;
	}
}
