package com.pritetor.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.R;
import com.pritetor.app.adapter.SettingAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 设置：0 清除缓存，1 查看更新，2 2G/3G网络下载图片（开关由SettingAdapter处理），3 关于，4 意见反馈
 */
public class SettingActivity extends GSNetworkActivity {
	private ListView mListView;
	private SettingAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new SettingAdapter(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				switch (position) {
				case 0:
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					// SettingAdapter算缓存大小只在构造时，重新创建以更新标题
					adapter = new SettingAdapter(SettingActivity.this);
					mListView.setAdapter(adapter);
					break;
				case 1:
					openPage("http://www.portal.example/3g/update.html");
					break;
				case 3:
					openPage("http://www.portal.example/3g/about.html");
					break;
				case 4:
					openPage("http://www.portal.example/3g/feedback.html");
					break;
				}
			}
		});
	}
	
	private void openPage(String url) {
		Intent intent = new Intent(this, GSWebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
