/*
 * Renders each Message in data as a row with time, status, operation and a signed score, reusing
 * inflated rows through a holder stored as the view tag. A message of type "buy" is shown as a
 * spend: its status code becomes a delivery label, its operation text is shown as given, and its
 * score gets a minus sign. Any other type, including null, is shown as earned points: status is
 * hidden, the operation code is turned into a label, and the score gets a plus sign.
 */
package com.pritetor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pritetor.app.R;
import com.pritetor.app.bean.Message;

import java.util.ArrayList;

/**
 * 积分消息列表的适配器
 */
public class MessageListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	// 数据
	private ArrayList<Object> data;

	public MessageListAdapter(Context context, ArrayList<Object> data) {
		this.context = context;
		this.data = data;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewsViewHolder newsHolder = null;
		if (convertView == null) {
			newsHolder = new NewsViewHolder();
			convertView = mInflater.inflate(R.layout.message_list_item, null);
			newsHolder.mTime = (TextView) convertView.findViewById(R.id.messagetime);
			newsHolder.mStatus = (TextView) convertView.findViewById(R.id.messageoperationstatus);
			newsHolder.mOperation = (TextView) convertView.findViewById(R.id.messageoperation);
			newsHolder.mScore = (TextView) convertView.findViewById(R.id.messageoperationscore);
			convertView.setTag(newsHolder);
		} else {
			newsHolder = (NewsViewHolder) convertView.getTag();
		}
		Message msg = (Message) data.get(position);
		newsHolder.mTime.setText(msg.optime);
		// isSystem stays true unless the type is exactly "buy", and it alone picks the score sign
		// at the end.
		boolean isSystem = true;
		if (msg.type != null && msg.type.equals("buy")) {
			isSystem = false;
			if(msg.status != null) {
				// Status "0" means unpaid, "1" shipping and "2" received; any other code sets no
				// text.
				if(msg.status.equals("0")) {
					newsHolder.mStatus.setText("未支付");
				} else if(msg.status.equals("1")) {
					newsHolder.mStatus.setText("正在发货");
				} else if(msg.status.equals("2")) {
					newsHolder.mStatus.setText("已收货");
				}
			}
			newsHolder.mStatus.setVisibility(View.VISIBLE);
			newsHolder.mOperation.setText(msg.operation);
		} else {
			newsHolder.mStatus.setVisibility(View.GONE);
			// A null or unrecognised operation, e.g. "vote", shows the unknown-operation label.
			if(msg.operation != null) {
				if (msg.operation.equals("login")) {
					newsHolder.mOperation.setText("登录");
				} else if (msg.operation.equals("regist")) {
					newsHolder.mOperation.setText("注册");
				} else if (msg.operation.equals("perfect")) {
					newsHolder.mOperation.setText("完善资料");
				} else if (msg.operation.equals("remark")) {
					newsHolder.mOperation.setText("评论");
				} else if (msg.operation.equals("share")) {
					newsHolder.mOperation.setText("分享");
				} else if (msg.operation.equals("praise")) {
					newsHolder.mOperation.setText("点赞");
				} else {
					newsHolder.mOperation.setText("未知操作");
				}
			} else {
				newsHolder.mOperation.setText("未知操作");
			}
			
		}
		// For example, score "20" shows "-20" on a "buy" message and "+20" on a "login" message.
		newsHolder.mScore.setText((isSystem ? "+" : "-") + msg.score);
		return convertView;
	}

	private class NewsViewHolder {
		public TextView mTime;
		public TextView mStatus;
		public TextView mOperation;
		public TextView mScore;
	}
}
