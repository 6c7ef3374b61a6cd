/*
 * Lists recorded items as title and description rows, each wrapped in a SlideView that slides open
 * to show a delete area. The adapter listens to every row's slides and keeps
 * mLastSlideViewWithStatusOn, so only one row stays open at a time. Tapping a delete area shows a
 * confirm dialog; on confirm, the record at the list view's getPosition() is deleted through the
 * ORMLite DAO, its row is closed, and it is removed from data before the list refreshes. getView
 * stores each row's SlideView on its RecordData, which is how the delete step finds the row to
 * close.
 */
package com.pritetor.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetor.app.R;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RecordListAdapter extends BaseAdapter implements SlideView.OnSlideListener, View.OnClickListener {
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * The row currently slid open; null until a row opens.
	 */
	public  SlideView mLastSlideViewWithStatusOn;
	private ListViewCompat mListView;
	private ArrayList<Object> data;

	public RecordListAdapter(Context context, ArrayList<Object> data, ListViewCompat listView) {
		this.context = context;
		this.data = data;
		this.mListView = listView;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		NewsViewHolder holder;
		SlideView slideView = (SlideView) convertView;
        if (slideView == null) {
			View contentView = mInflater.inflate(R.layout.record_list_item, null);
			slideView = new SlideView(context);
			slideView.setContentView(contentView);

			holder = new NewsViewHolder(slideView);
			slideView.setOnSlideListener(this);
			slideView.setTag(holder);
		} else {
			holder = (NewsViewHolder) slideView.getTag();
		}
		RecordData media = (RecordData) data.get(position);
		media.slideView = slideView;
		// Resetting clears a slid-open state carried over from the item that used this recycled
		// row before.
		media.slideView.reset();
		
		holder.mTitle.setText(media.title);
		holder.mDescription.setText(media.description);
		// The adapter itself handles every row's delete area, so the tapped view tells nothing;
		// the row index comes from mListView at confirm time.
		holder.rightHolder.setOnClickListener(this);

		return slideView;
	}
	
	
	@Override
	public void onSlide(View view, int status) {
		// A slide on any other row closes the one that was open.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// Closing a row leaves this reference in place; it is replaced only when another row
		// opens.
		if (status == SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}
	
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示").setMessage("确定删此记录吗？").setNegativeButton("取消", null);
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int index = mListView.getPosition();
				SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(context,SQLiteHelperOrm.class);
				RecordData media = (RecordData)data.get(index);
				Dao<RecordData, String> dao;
				try {
					dao = databaseHelper.getRecordDao();
					// The database delete must succeed before the in-memory list changes; on
					// SQLException nothing is removed from data and the row is left as it was.
					dao.delete(media);
					media.slideView.shrink();
					data.remove(index);
					notifyDataSetChanged();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		builder.show();
	}
	
	private class NewsViewHolder{
		public TextView mTitle;
		public TextView mDescription;
		public ViewGroup rightHolder;
		
		NewsViewHolder(View view){
			mTitle = (TextView)view.findViewById(R.id.media_title);
			mDescription = (TextView)view.findViewById(R.id.media_description);
			rightHolder = (ViewGroup) view.findViewById(R.id.right_holder);
		}
		
	}

	// fades an image in the first time its uri is displayed
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so the set of shown URIs is shared by every listener across
		 * adapters for the life of the process; contains is a linear scan of the list.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load gives a null bitmap, which neither animates nor marks the URI as
			// shown.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Runs a 500 ms fade, then records the URI so later displays of it appear
					// without animation.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
