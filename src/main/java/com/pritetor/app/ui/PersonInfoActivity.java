package com.pritetor.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.StringUtils;

/**
 * 个人信息界面，退出登录后返回1
 */
public class PersonInfoActivity extends GSNetworkActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_info);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		User user = AppManager.getContext().user;
		if (user != null) {
			((TextView) findViewById(R.id.info_username)).setText(user.username);
			((TextView) findViewById(R.id.info_nickname)).setText(user.nickname);
			((TextView) findViewById(R.id.info_mobile)).setText(user.mobile);
			((TextView) findViewById(R.id.info_address)).setText(user.address);
			((TextView) findViewById(R.id.info_score)).setText(String.valueOf(StringUtils.toInt(user.score)));
		}
		
		findViewById(R.id.logout_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppManager.getContext().logout();
				setResult(1);
				finish();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
