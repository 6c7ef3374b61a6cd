/*
 * Shows exchange records as an expandable list with a single group, whose header is a fixed title.
 * Every element of data is a child of that group. Each one is drawn as an ExchangeRecord with its
 * creation date, its name, the score spent and a small image loaded through AppManager. A null
 * data list gives zero children.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.ExchangeRecord;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.widget.GSImageView;

import java.util.ArrayList;

@SuppressLint("UseValueOf") public class ExchangeScoreRecordAdapter extends BaseExpandableListAdapter {
	private ArrayList<Object> data;
	private LayoutInflater mInflater; 
	private Context context;

	public ExchangeScoreRecordAdapter(Context context,
			ArrayList<Object> data) {
		this.context = context;
		this.data = data;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		SectionViewHolder viewHolder = null;

		// A header row is inflated only once and then reused through the holder kept in its tag.
		if (convertView == null) {
			viewHolder = new SectionViewHolder();
			convertView = mInflater.inflate(R.layout.comment_section, null);
			viewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (SectionViewHolder) convertView.getTag();
		}

		// Same fixed text that getGroup returns, as there is only one group.
		viewHolder.mTitle.setText("订单列表");
		return convertView;

	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {

		ViewHolder newsHolder = null;
		if (convertView == null) {
			newsHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.exchange_record_item, null);
			newsHolder.mImage = (GSImageView) convertView.findViewById(R.id.merchant_image);
			newsHolder.mName = (TextView) convertView.findViewById(R.id.merchant_name);
			newsHolder.mExchangeTime = (TextView) convertView.findViewById(R.id.exchange_time);
			newsHolder.mExchangeScore = (TextView) convertView.findViewById(R.id.exchange_score);
			convertView.setTag(newsHolder);
		} else {
			newsHolder = (ViewHolder) convertView.getTag();
		}

		// groupPosition is ignored because the single group holds all of data. getChildrenCount
		// returns zero for null data, so data is non-null here.
		ExchangeRecord record = (ExchangeRecord)data.get(childPosition);
		if (record != null) {
			newsHolder.mExchangeTime.setText("下单时间："
					+ StringUtils.stampToDateString(record.createTime));
			newsHolder.mName.setText(record.name);
			// Puts a minus sign before the score and a fixed suffix after it, e.g. score 200 gives
			// "-200" plus the suffix.
			newsHolder.mExchangeScore.setText("-" + record.score + "积分");
			
            // Hides the image view when the record has no small image URL; displayImage below is
            // still called for every record.
            if (StringUtils.isEmpty(record.smallImageUrl)) {
                newsHolder.mImage.setVisibility(View.GONE);
            } else {
                newsHolder.mImage.setVisibility(View.VISIBLE);
            }

            AppManager.getContext().displayImage(record.smallImageUrl, newsHolder.mImage, true);
		}
		return convertView;
	}

	@Override
	public int getGroupCount() {
		// Fixed at one group; every record is its child.
		return 1;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Zero when data is null, which keeps getChildView from reading it.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return "订单列表";
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Null-guarded like getChildrenCount; an index past the end still throws.
		return data == null ? null : data.get(childPosition);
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
        public TextView mExchangeTime;
        public TextView mName;
        public TextView mExchangeScore;
        public GSImageView mImage;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
 

}
