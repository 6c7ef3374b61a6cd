/*
 * Serves pages of a recycling image pager from a mixed list whose element type is set by type: 0
 * for GMedia thumbnails, 1 for Merchant images. With infinite looping on, the pager is told there
 * are Integer.MAX_VALUE pages, and each position is folded back onto the list by modulo. Tapping a
 * type 0 image opens NewsDetailActivity for that article.
 */
package com.pritetor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.bean.Merchant;
import com.pritetor.app.common.ListUtils;
import com.pritetor.app.ui.NewsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

	private Context context;
	private ArrayList<Object> imageList;
	/**
	 * List size taken once at construction and used as the modulo in getPosition; it is not
	 * refreshed if the list changes later.
	 */
	private int size;
	private boolean isInfiniteLoop;
	private int type;
	private LayoutInflater mInflater;

	public ImagePagerAdapter(Context context, ArrayList<Object> imageList, int type) {
		this.context = context;
		this.imageList = imageList;
		this.size = ListUtils.getSize(imageList);
		this.type = type;
		isInfiniteLoop = false;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Infinite loop
		return isInfiniteLoop ? Integer.MAX_VALUE : ListUtils.getSize(imageList);
	}
	
	public int getRealCount() {
		return imageList == null ? 0 : ListUtils.getSize(imageList);
	}

	/**
	 * get really position
	 */
	private int getPosition(int position) {
		// Maps a pager position onto the list: with 5 images, position 12 gives 12 % 5 = 2.
		// Without looping, the position is used as is.
		return isInfiniteLoop ? position % size : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.header_scroll_item, null);

			holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is replaced on every bind, because a recycled view would otherwise keep the
		// position of the page it showed before.
		holder.imageView.setOnClickListener(new MyImageViewClick(position));
		// Any type other than 0 or 1 leaves the image view as it was.
		if(type == 0) {
			GMedia image = (GMedia) imageList.get(getPosition(position));
			// A null GMedia entry leaves the image unset.
			if (image != null) {
				AppManager.getContext().displayImage(image.thumb2, holder.imageView, true);
			}
		} else if(type == 1) {
			Merchant merchant = (Merchant) imageList.get(getPosition(position));
			AppManager.getContext().displayImage(merchant.imageUrl, holder.imageView, true);
		}

		return convertView;
	}

	public boolean isInfiniteLoop() {
		return isInfiniteLoop;
	}

	/**
	 * Returns this so the call can be chained right after the constructor.
	 */
	public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
		this.isInfiniteLoop = isInfiniteLoop;
		return this;
	}

	private static class ViewHolder {
		public ImageView imageView;
		public TextView mTitle;
		public Button praiseBt;
		public ImageButton offlineBt;
	}

	public class MyImageViewClick implements View.OnClickListener {
		private int position;

		public MyImageViewClick(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Only type 0 items open a detail screen; a tap on a merchant image does nothing.
			if(type == 0) {
				GMedia image = (GMedia) imageList.get(getPosition(position));
				Intent intent = new Intent(context, NewsDetailActivity.class);
				intent.putExtra("articleid", image.articleid);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Runs one of two actions on a media item, chosen by clickIndex: 0 sends a praise request with
	 * type "1" for the current user, and 1 asks AppManager to take the article offline.
	 */
	public class GBButtonClickListener implements View.OnClickListener {
		private int clickIndex;
		private int position;

		public GBButtonClickListener(int clickIndex, int position) {
			this.clickIndex = clickIndex;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			GMedia media = (GMedia) imageList.get(position);
			if (clickIndex == 0) {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("articleid", media.articleid);
				map.put("username", AppManager.getContext().getUserName());
				map.put("type", "1");
				AppManager.getContext().praiseArticle(map);
			} else if (clickIndex == 1) {
				AppManager.getContext().offlineMedia(media.articleid);
			}
		}
	}
}
