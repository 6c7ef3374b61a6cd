package com.pritetor.app.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.R;
import com.pritetor.app.widget.GSWebview;

/**
 * 网页界面，加载intent中的url
 */
public class GSWebViewActivity extends GSNetworkActivity {
	
	private GSWebview webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gs_web_view);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// GSWebview只有Context构造函数，只能在代码里创建
		webView = new GSWebview(this);
		// 页面内的链接仍在本界面打开
		webView.setWebViewClient(new WebViewClient());
		((ViewGroup) findViewById(R.id.web_container)).addView(webView, 
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
