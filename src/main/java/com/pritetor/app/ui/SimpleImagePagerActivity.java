/*
 * Shows the images from the "imglist" extra, a list of string maps, in a ViewPager that opens at
 * the "position" extra, without changing the action bar.
 */
package com.pritetor.app.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pritetor.app.R;
import com.pritetor.app.adapter.SimpleImageBrowserAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleImagePagerActivity extends GSNetworkActivity {
	private ViewPager pager;
	private ArrayList<HashMap<String, String>> mdata = null;
	private SimpleImageBrowserAdapter mAdapter;
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_photo_browser);
		
		pager = (ViewPager)findViewById(R.id.pager);
		mdata = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("imglist");
		int position = getIntent().getExtras().getInt("position");
		mAdapter = new SimpleImageBrowserAdapter(SimpleImagePagerActivity.this, mdata); 
		pager.setAdapter(mAdapter);
		// The start page is selected only after the adapter is set, since the pager has no pages
		// before that.
		pager.setCurrentItem(position);
	}
	
	
}
