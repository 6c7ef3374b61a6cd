/*
 * Feeds a flat list with one row per comment, showing its title, its content and its time as
 * month, day and time text. Rows are recycled through a ViewHolder kept in the row's tag, which
 * caches the text views.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritetor.app.R;
import com.pritetor.app.bean.Comment;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;

import java.util.ArrayList;

@SuppressLint("UseValueOf")
public class CommentAdapter extends BaseAdapter {

	private ArrayList<Object> data;
	private LayoutInflater mInflater;
	private ListViewCompat mListView;

	public SlideView mLastSlideViewWithStatusOn;
	private Context context;

	public CommentAdapter(Context context, ArrayList<Object> data) {
		this.context = context;
		this.data = data;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder newsHolder = null;
		// Only a new row is inflated and given a holder; a recycled convertView already carries
		// one in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_comment_item, null);
			newsHolder = new ViewHolder(convertView, position);
			convertView.setTag(newsHolder);
		} else {
			newsHolder = (ViewHolder) convertView.getTag();
		}

		// Each element of data must be a Comment; any other type throws ClassCastException here. A
		// null element leaves the row's views unchanged.
		Comment comment = (Comment) data.get(position);
		if (comment != null) {
			newsHolder.mContent.setText(comment.content);
			newsHolder.mTitle.setText(comment.title);
			newsHolder.mRemarkTime.setText(StringUtils
					.stampToMonthDayTimeString(comment.remarktime));
		}
		return convertView;
	}

	private class ViewHolder {
		public TextView mContent;
		public TextView mRemarkTime;
		public ViewGroup rightHolder;
		public TextView mTitle;

		/**
		 * Looks up the row's views once, when the row is inflated, so recycled rows skip
		 * findViewById.
		 */
		public ViewHolder(View view, int position) {
			mContent = (TextView) view.findViewById(R.id.content);
			mTitle = (TextView) view.findViewById(R.id.title);
			mRemarkTime = (TextView) view.findViewById(R.id.remark_time);
			rightHolder = (ViewGroup) view.findViewById(R.id.right_holder);

		}
	}

}
