/*
 * Feeds an expandable list of comments split into titled sections. orderList fixes both the
 * section order and each header's text. Every group lookup maps a position to its key in orderList
 * and then to that key's comment list in data. Child rows show one Comment each and carry a praise
 * button. Its listener records the praise locally, sends it through AppManager and redraws the
 * list. Each key in orderList needs a list in data; a missing one ends in a NullPointerException
 * from the count and child lookups.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.Comment;
import com.pritetor.app.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseValueOf")
public class ArticleCommentAdapter extends BaseExpandableListAdapter {

	/**
	 * Maps each section key to its comments; read by every lookup and changed in place when a
	 * comment is praised.
	 */
	private HashMap<String, ArrayList<Comment>> data;
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Index i is the section shown at group position i, and that key's text is also the header
	 * text.
	 */
	private List<String> orderList;

	public ArticleCommentAdapter(Context context,
			HashMap<String, ArrayList<Comment>> data, List<String> orderList) {
		this.context = context;
		this.data = data;
		this.orderList = orderList;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		SectionViewHolder viewHolder = null;

		// Only a new header row is inflated and given a holder; a recycled row reuses the holder
		// kept in its tag.
		if (convertView == null) {
			viewHolder = new SectionViewHolder();
			convertView = mInflater.inflate(R.layout.comment_section, null);
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SectionViewHolder) convertView.getTag();
		}

		final String key = orderList.get(groupPosition);
		viewHolder.mTitle.setText(key);
		return convertView;

	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		ViewHolder newsHolder = null;
		if (convertView == null) {
			newsHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.comment_item, null);
			newsHolder.mContent = (TextView) convertView
					.findViewById(R.id.content);
			newsHolder.mRemarkTime = (TextView) convertView
					.findViewById(R.id.remark_time);
			newsHolder.mUsername = (TextView) convertView
					.findViewById(R.id.username);
			newsHolder.mBlank = (TextView) convertView.findViewById(R.id.ablank);
			newsHolder.praiseBt = (Button) convertView
					.findViewById(R.id.praise_bt);
			newsHolder.praiseBt.setCompoundDrawablePadding(1);
			newsHolder.praiseBt
					.setOnClickListener(new GBButtonClickListener(0,
							groupPosition, childPosition));
			convertView.setTag(newsHolder);
		} else {
			newsHolder = (ViewHolder) convertView.getTag();
		}

		final String key = orderList.get(groupPosition);
		ArrayList<Comment> list = data.get(key);
		Comment comment = list.get(childPosition);
		if (comment != null) {
			newsHolder.mContent.setText(comment.content);
			newsHolder.mRemarkTime.setText(StringUtils
					.stampToMonthDayTimeString(comment.remarktime)); 
			newsHolder.praiseBt.setText(comment.praise);
			// Rebound on every call because recycled rows move between positions; the listener
			// keeps the group and child positions it was built with, so a stale one would praise
			// another row's comment.
			newsHolder.praiseBt
					.setOnClickListener(new GBButtonClickListener(0,
							groupPosition, childPosition));
			// Selected state shows whether this comment is already praised, which also makes the
			// listener ignore further clicks.
			newsHolder.praiseBt.setSelected(comment.hasPraised);
            newsHolder.mUsername.setVisibility(View.VISIBLE);
            newsHolder.mBlank.setVisibility(View.VISIBLE);
            newsHolder.mUsername.setText(comment.nickname);
			
		}
		return convertView;
	}

	@Override
	public int getGroupCount() {
		return orderList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		final String key = orderList.get(groupPosition);
		ArrayList<Comment> list = data.get(key);
		return list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the section's comment list, not its key.
		final String key = orderList.get(groupPosition);
		ArrayList<Comment> list = data.get(key);
		return list;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		final String key = orderList.get(groupPosition);
		ArrayList<Comment> list = data.get(key);
		return list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private class SectionViewHolder {
		public TextView mTitle;
	}

	private class ViewHolder {
		public TextView mContent;
		public TextView mRemarkTime;
		public TextView mUsername;
		public TextView mBlank;
		public Button praiseBt;

	}

	/**
	 * Handles a praise click for one fixed group and child position; only index 0 has an action.
	 */
	public class GBButtonClickListener implements View.OnClickListener {

		private int clickIndex;
		private int childPosition;
		private int groupPostion;

		public GBButtonClickListener(int index, int groupPostion,
				int childPosition) {
			this.clickIndex = index;
			this.childPosition = childPosition;
			this.groupPostion = groupPostion;
		}

		@Override
		public void onClick(View v) {
			final String key = orderList.get(groupPostion);
			ArrayList<Comment> list = data.get(key);
			Comment comment = list.get(childPosition);
			// hasPraised keeps repeat clicks from sending a second request or counting twice.
			if (clickIndex == 0 && !comment.hasPraised) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("remarkid", comment.id);
				params.put("type", "1");
				params.put("username", AppManager.getContext().getUserName());
				AppManager.getContext().praiseComment(params);
				// Bumps the shown count without waiting for a reply, e.g. praise "7" becomes "8";
				// notifyDataSetChanged then redraws the row as selected with the new number.
				comment.praise = String.valueOf(StringUtils
						.toInt(comment.praise) + 1);
				comment.hasPraised = true;
				notifyDataSetChanged();

			}
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

}
