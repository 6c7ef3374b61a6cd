/*
 * Shows a swipeable pager of images taken from the "imglist" extra, a list of string maps, opening
 * at the index given by the "position" extra. The action bar keeps its home button but hides its
 * title.
 */
package com.pritetor.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pritetor.app.R;
import com.pritetor.app.adapter.SimpleImageBrowserAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SImageBrowserActivity extends GSNetworkActivity {
	private ViewPager pager;
	private ArrayList<HashMap<String, String>> mdata = null;
	private SimpleImageBrowserAdapter mAdapter;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simage_browser);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		pager = (ViewPager)findViewById(R.id.pager);
		mdata = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("imglist");
		int position = getIntent().getExtras().getInt("position");
		mAdapter = new SimpleImageBrowserAdapter(this, mdata); 
		pager.setAdapter(mAdapter);
		// This follows setAdapter because the pager has no pages to select until an adapter is
		// attached.
		pager.setCurrentItem(position);
	}
	
	
}
