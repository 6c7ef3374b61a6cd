/*
 * Feeds a list of GMedia rows, each wrapped in a SlideView. The adapter tracks the last row slid
 * open and shrinks it when another row slides. Clicking a row's right holder asks for
 * confirmation, then reports the item through AppManager and removes it from data. The praise and
 * offline buttons update the GMedia in place, call AppManager and redraw. getView, the button
 * listeners and the delete handler all index into the shared data list by position.
 */
package com.pritetor.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.pritetor.app.widget.ListViewCompat;
import com.pritetor.app.widget.SlideView;

import java.util.ArrayList;
import java.util.HashMap;

public class FavListAdapter extends BaseAdapter implements SlideView.OnSlideListener,
		View.OnClickListener {

	private Context context;
	private ArrayList<Object> data;
	private LayoutInflater mInflater;
	private ListViewCompat mListView;

	/**
	 * The row last slid open, or null; onSlide uses it to close that row when a different row
	 * slides.
	 */
	public SlideView mLastSlideViewWithStatusOn;

	public FavListAdapter(Context context, ArrayList<Object> data,
			ListViewCompat listView) {
		this.context = context;
		this.data = data;
		mListView = listView;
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
		// This method only ever returns SlideViews, so a recycled convertView is always one and
		// the cast holds.
		SlideView slideView = (SlideView) convertView;
		NewsViewHolder newsHolder = null;
		if (slideView == null) {
			View itemView = mInflater.inflate(R.layout.fav_list_item, null);
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			newsHolder = new NewsViewHolder(slideView, position);
			slideView.setOnSlideListener(this);
			slideView.setTag(newsHolder);
		} else {
			newsHolder = (NewsViewHolder) slideView.getTag();
		}
		GMedia media = (GMedia) data.get(position);
		// Binds the recycled SlideView to the item now shown and resets it, so a row left open at
		// another position is not drawn open here. The delete handler later shrinks it through
		// this field.
		media.slideView = slideView;
		media.slideView.reset();

		newsHolder.mTitle.setText(media.title);
		newsHolder.mDescription.setText(media.description);
		newsHolder.rightHolder.setOnClickListener(this);

		newsHolder.praiseBt.setText(media.praiseCount);
		newsHolder.praiseBt.setSelected(media.hasPraised);
		// Listeners are rebound with the current position on every call, replacing the ones
		// NewsViewHolder set at inflation, because recycled rows change position.
		newsHolder.praiseBt.setOnClickListener(new GBButtonClickListener(0,
				position));

		newsHolder.offlineBt.setSelected(media.hasOfflined);
		newsHolder.offlineBt.setOnClickListener(new GBButtonClickListener(1,
				position));

		if (StringUtils.isEmpty(media.smallImageUrl)) {
			newsHolder.mImage.setVisibility(View.GONE);
		} else {
			newsHolder.mImage.setVisibility(View.VISIBLE);
			AppManager.getContext().displayImage(media.smallImageUrl,
					newsHolder.mImage, true);

		}

		return slideView;
	}

	/**
	 * Offsets move the edges outward. Positive top and left move those edges up and left. For
	 * example, a hit rect (0,0,100,40) with top 20, bottom 20, left 25, right 0 becomes
	 * (-25,-20,100,60).
	 */
	public void expandButtonResponseRange(View button, int top, int bottom,
			int left, int right) {
		Rect rect = new Rect();
		// getHitRect gives the button's bounds in its parent's coordinates, the space in which the
		// parent's TouchDelegate tests touches.
		button.getHitRect(rect);
		rect.right += right;
		rect.left -= left;
		rect.top -= top;
		rect.bottom += bottom;
		TouchDelegate touchDelegate = new TouchDelegate(rect, button);
		// A View holds one TouchDelegate, so each call replaces any delegate already set on the
		// same parent; nothing is set when the parent is not a View.
		if (View.class.isInstance(button.getParent())) {
			((View) button.getParent()).setTouchDelegate(touchDelegate);
		}
	}

	@Override
	public void onSlide(View view, int status) {
		// Closes the previously open row when a different row reports a slide; a row reporting on
		// itself is left alone.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// Only SLIDE_STATUS_ON records the row; other statuses keep the old reference.
		if (status == SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示").setMessage("确定删此记录吗？")
				.setNegativeButton("取消", null);
		builder.setPositiveButton("删除",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row to delete comes from mListView.getPosition(), read when the
						// dialog's delete button is pressed rather than when the holder was
						// clicked.
						int index = mListView.getPosition();
						GMedia media = (GMedia) data.get(index);
						// The item is read before removal because favMedia needs its articleid and
						// its row must be shrunk; notifyDataSetChanged then redraws without it.
						AppManager.getContext().favMedia(media.articleid, 1, 0);
						media.slideView.shrink();
						data.remove(index);
						notifyDataSetChanged();

					}
				});
		builder.show();
	}

	private class NewsViewHolder {
		public TextView mTitle;
		public TextView mDescription;
		public ViewGroup rightHolder;
		public GSImageView mImage;
		public ImageButton offlineBt;
		public Button praiseBt;

		public NewsViewHolder(View view, int position) {
			mTitle = (TextView) view.findViewById(R.id.media_title);
			mDescription = (TextView) view.findViewById(R.id.media_description);
			rightHolder = (ViewGroup) view.findViewById(R.id.right_holder);
			mImage = (GSImageView) view.findViewById(R.id.media_image);
			offlineBt = (ImageButton) view.findViewById(R.id.offline_bt);
			offlineBt.setOnClickListener(new GBButtonClickListener(1, position));

			praiseBt = (Button) view.findViewById(R.id.praise_bt);
			praiseBt.setCompoundDrawablePadding(1);
			praiseBt.setOnClickListener(new GBButtonClickListener(0, position));

			// These offsets go through expandButtonResponseRange's outward rule.
			expandButtonResponseRange(offlineBt, 20, 20, 25, 0);
			expandButtonResponseRange(praiseBt, 20, 20, 0, 20);

		}

	}

	public class GBButtonClickListener implements View.OnClickListener {

		private int clickIndex;
		private int position;

		public GBButtonClickListener(int index, int position) {
			this.clickIndex = index;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			GMedia media = (GMedia) data.get(position);
			// clickIndex 0 is the praise button and 1 the offline button, matching how getView
			// builds these listeners.
			if (clickIndex == 0) {
				if (!media.hasPraised) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("articleid", media.articleid);
					params.put("username",
							AppManager.getContext().getUserName());
					params.put("type", "1");
					AppManager.getContext().praiseArticle(params);
					// The count rises locally at once, e.g. "12" becomes "13"; hasPraised then
					// blocks a repeat request and a second increment.
					media.praiseCount = String.valueOf(StringUtils
							.toInt(media.praiseCount) + 1);
					media.hasPraised = true;
					notifyDataSetChanged();

				}
			} else if (clickIndex == 1) {
				if (!media.hasOfflined) {
					// The flag is set and the row redrawn before offlineMedia is called; once set,
					// later clicks do nothing.
					media.hasOfflined = true;
					notifyDataSetChanged();
					AppManager.getContext().offlineMedia(media.articleid);

				}

			}

		}
	}

}
