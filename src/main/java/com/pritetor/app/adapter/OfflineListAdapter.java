/*
 * Lists saved offline records, each row wrapped in a SlideView that slides open to reveal a delete
 * area. The adapter is the slide listener for every row and keeps mLastSlideViewWithStatusOn, so
 * opening one row closes the row that was open before. A tap on any row's delete area asks for
 * confirmation, then deletes the record at the list view's getPosition() from the database through
 * the ORMLite DAO, closes its row, removes it from data and refreshes. getView stores each row's
 * SlideView on its RecordData so the delete step can close the right row.
 */
package com.pritetor.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.RecordData;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.widget.GSImageView;
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;

public class OfflineListAdapter extends BaseAdapter implements SlideView.OnSlideListener, View.OnClickListener {
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * The row currently slid open, or null before any row opens.
	 */
	public  SlideView mLastSlideViewWithStatusOn;
	private ListViewCompat mListView;
	private ArrayList<Object> data;

	public OfflineListAdapter(Context context, ArrayList<Object> data, ListViewCompat listView) {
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
		// Recycled views can be cast to SlideView because getView only ever returns SlideViews.
		SlideView slideView = (SlideView) convertView;
        if (slideView == null) {
			
			View contentView = mInflater.inflate(R.layout.offline_list_item, null);
			slideView = new SlideView(context);
			slideView.setContentView(contentView);

			holder = new NewsViewHolder(slideView,position);
			slideView.setOnSlideListener(this);
			slideView.setTag(holder);
		} else {
			holder = (NewsViewHolder) slideView.getTag();
		}
		RecordData media = (RecordData) data.get(position);
		media.slideView = slideView;
		// A recycled row may still be open from its former item, so it is reset before showing
		// this one.
		media.slideView.reset();
		
		holder.mTitle.setText(media.title);
		holder.mDescription.setText(media.description);
		// One listener object serves every row, so the clicked view is ignored and the row to
		// delete comes from the list view's position instead.
		holder.rightHolder.setOnClickListener(this);
		if(StringUtils.isEmpty(media.smallImageUrl)){
			holder.mImage.setVisibility(View.GONE);
		}
		else{
			holder.mImage.setVisibility(View.VISIBLE);
			AppManager mAppContext = AppManager.getContext();
			mAppContext.displayImage(media.smallImageUrl, holder.mImage, true);
		}
		return slideView;
	}
	
	@Override
	public void onSlide(View view, int status) {
		// Closes the previously open row whenever a different row reports a slide, whatever the
		// new status.
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// Only an opened row is remembered; a row closing does not clear the field.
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
				// The index is read when the user confirms, not when the delete area was tapped.
				int index = mListView.getPosition();
				SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(context,SQLiteHelperOrm.class);
				RecordData media = (RecordData)data.get(index);
				Dao<RecordData, String> dao;
				try {
					// The database delete runs first; if it throws SQLException, the record stays
					// in data and the row stays as it is.
					dao = databaseHelper.getRecordDao();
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
		public GSImageView mImage;
		public TextView mTitle;
		public TextView mDescription;
		public ViewGroup rightHolder;
		NewsViewHolder(View view, int position){
			mTitle = (TextView)view.findViewById(R.id.media_title);
			mDescription = (TextView)view.findViewById(R.id.media_description);
			rightHolder = (ViewGroup) view.findViewById(R.id.right_holder);
			mImage = (GSImageView)view.findViewById(R.id.media_image);
		}
		
	}

}
