/*
 * Lists media articles as rows with an image, title, description and two buttons, one for praise
 * and one for offline saving. getView recycles row views through a holder, widens both buttons'
 * touch areas once per inflated row, and rebinds click listeners with the current position on
 * every call. A click reads the GMedia at that position, sends the praise or offline request
 * through the application object, sets the item's flag and calls notifyDataSetChanged so the
 * button redraws as selected. Each action runs at most once per item, because its flag is checked
 * before acting.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.widget.GSImageView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseValueOf")
public class TopicNewsListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Every element must be a GMedia or null; getView and the click listener cast each one.
	 */
	private ArrayList<Object> data;
	private LayoutInflater mInflater;
	public TopicNewsListAdapter(Context context, ArrayList<Object> data) {
		this.context=context;
		this.data=data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		NewsViewHolder newsHolder;
		if (convertView == null) {
			newsHolder = new NewsViewHolder();
			convertView = mInflater.inflate(R.layout.media_list_item, null);

			newsHolder.mImage = (GSImageView) convertView
					.findViewById(R.id.media_image);
			newsHolder.mTitle = (TextView) convertView
					.findViewById(R.id.media_title);
			newsHolder.mDescription = (TextView) convertView
					.findViewById(R.id.media_description);
			newsHolder.offlineBt=(ImageButton)convertView
					.findViewById(R.id.offline_bt);
			newsHolder.praiseBt=(Button)convertView.findViewById(R.id.praise_bt);
			// Each value moves the matching edge of the hit rect outward, so left 25 moves the left
			// edge 25 px left. A parent holds one TouchDelegate, so the second call replaces the
			// first when both buttons share a parent.
			this.expandButtonResponseRange(newsHolder.offlineBt, 20, 20, 25, 0);
			this.expandButtonResponseRange(newsHolder.praiseBt, 20, 20, 0, 20);
			newsHolder.mTopicTag = (TextView) convertView
					.findViewById(R.id.topic_tag);
			convertView.setTag(newsHolder);

		} else {
			newsHolder = (NewsViewHolder) convertView.getTag();
		}
		// Rebind on every call so recycled rows act on their current item
		newsHolder.offlineBt.setOnClickListener(new GBButtonClickListener(1, position));
		newsHolder.praiseBt.setOnClickListener(new GBButtonClickListener(0,position));

		// A null element skips binding, so a recycled row keeps whatever it last showed.
		GMedia news = (GMedia) data.get(position);
		if(news!=null){
			// Rows without a small image URL hide the image view, though displayImage below is
			// still called with that URL.
			if (StringUtils.isEmpty(news.smallImageUrl)) {
				newsHolder.mImage.setVisibility(View.GONE);
			} else {
				newsHolder.mImage.setVisibility(View.VISIBLE);
			}
			// praiseCount is a String, so setText shows it as text rather than treating it as a
			// resource id.
			newsHolder.praiseBt.setText(news.praiseCount);
			AppManager.getContext().displayImage(news.smallImageUrl,
					newsHolder.mImage, true);
			newsHolder.mTitle.setText(news.title);
			newsHolder.mDescription.setText(news.description);
			
			// The selected states mirror the item's flags, which only the click listener sets.
			newsHolder.offlineBt.setSelected(news.hasOfflined);
			newsHolder.praiseBt.setSelected(news.hasPraised);
		}
		
		
		
		return convertView;
	}
	// Enlarges the touch area of a button by delegating from its parent view
	public void expandButtonResponseRange(View view, int top,int bottom, int left,int right){  
	     Rect bounds =new Rect();  
	     // getHitRect gives the button's bounds in its parent's coordinates, which is what a
	     // TouchDelegate on that parent expects.
	     view.getHitRect(bounds);  
	     bounds.right+=right;  
	     bounds.left-=left;  
	     bounds.top-=top;  
	     bounds.bottom+=bottom;  
	       
	     TouchDelegate td =new TouchDelegate(bounds, view);  
	     // Only a View parent can hold a delegate; any other parent leaves the touch area
	     // unchanged.
	     if (View.class.isInstance(view.getParent())) {
	    	 ((View) view.getParent()).setTouchDelegate(td);  
	     }
	  }

    private class NewsViewHolder {
    	public GSImageView mImage;
    	public TextView mTitle;
    	public TextView mDescription;
    	public TextView mTopicTag;
    	public ImageButton offlineBt;
    	public Button praiseBt;
	}
    
    public class GBButtonClickListener implements View.OnClickListener{
    	/**
    	 * 0 selects praise and 1 selects offline; any other value makes clicks do nothing.
    	 */
    	private int clickIndex;
    	private int position;
    	public GBButtonClickListener(int clickIndex,int position) {
			this.clickIndex=clickIndex;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			GMedia news=(GMedia)data.get(this.position);
			// A null element at this position makes the click do nothing.
			if(news==null){
				return;
			}
			if(this.clickIndex==0){
				
				if(!news.hasPraised){
					HashMap<String, String>  map=new HashMap<String, String>();
					map.put("articleid", news.articleid);
					map.put("type", "3");
					map.put("username", AppManager.getContext().getUserName());
					AppManager.getContext().praiseArticle(map);
					
					// The count is raised locally, so "12" becomes "13"; StringUtils.toInt decides
					// what a non-numeric count becomes before the +1.
					news.praiseCount=String.valueOf(StringUtils.toInt(news.praiseCount)+1);
					// Setting hasPraised blocks later praises of this item and marks the button
					// selected on redraw.
					news.hasPraised=true;
					TopicNewsListAdapter.this.notifyDataSetChanged();
				}
			}else if(this.clickIndex==1){
				if(!news.hasOfflined){
					// The flag is set before the offline request is sent, so any later click on
					// this item is ignored.
					news.hasOfflined=true;
					TopicNewsListAdapter.this.notifyDataSetChanged();
					AppManager.getContext().offlineMedia(news.articleid);
				}
			}
		}
    }
}
