/*
 * Fills a menu list from two parallel arrays, one of titles and one of drawable resource names,
 * and highlights the row at selectedPosition. The row count comes from titles, so images needs at
 * least as many entries.
 */
package com.pritetor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.app.R;

public class MenuAdapter extends BaseAdapter {

	Context context;
	public String[] images;
	public String[] titles;
	/**
	 * Index of the highlighted row. getView reads it, so after changing it the list must redraw
	 * for the highlight to move.
	 */
	public int selectedPosition=0;

	public MenuAdapter(String[] titles, String[] images,   Context context) {
		this.images = images;
		this.titles = titles;
		this.context = context;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		// No item objects are exposed, so callers work by position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	   
		ViewHolder viewHolder;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
			convertView=inflater.inflate(R.layout.menu_item, null);
			viewHolder.menuLayout=(LinearLayout)convertView.findViewById(R.id.menu_layout);
			viewHolder.menuTitle = (TextView) convertView
					.findViewById(R.id.menu_text);
			viewHolder.menuImage = (ImageView) convertView
					.findViewById(R.id.menu_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.menuTitle.setText(titles[position]);

		// Resolves the drawable from its name string in this app's package at run time;
		// getIdentifier returns 0 when no drawable has that name.
		int resID = context.getResources().getIdentifier(images[position],
				"drawable", context.getPackageName());
		viewHolder.menuImage.setImageResource(resID);
 
       // Both branches set every colour and the selected state, because a recycled row keeps the
       // look of the row it showed before.
       if(selectedPosition==position){
    	 viewHolder.menuTitle.setTextColor(context.getResources().getColor(R.color.gsred));  
    	 viewHolder.menuImage.setSelected(true);
    	 
    	 viewHolder.menuLayout.setBackgroundColor(context.getResources().getColor(R.color.black));
       }else{
    	  viewHolder.menuTitle.setTextColor(context.getResources().getColor(R.color.white));
    	  viewHolder.menuImage.setSelected(false);
    	  viewHolder.menuLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));

       } 
		return convertView;
	} 

	public class ViewHolder {
			ImageView menuImage; 
			TextView menuTitle; 
	      LinearLayout menuLayout;
	} 
	
}
