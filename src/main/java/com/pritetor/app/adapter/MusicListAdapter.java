/*
 * Lists GMedia items as rows with title, update date and a praise button. The row whose vediourl
 * equals the shared MusicPlayer's videoUrl is highlighted in red while its MediaPlayer is playing.
 * configureNews decides a row's look only when getView runs, so the highlight changes only after
 * the list redraws, e.g. after notifyDataSetChanged. Pressing praise on an item not yet praised
 * calls praiseArticle, then at once raises the shown count, marks the item praised in the shared
 * data list and redraws.
 */
package com.pritetor.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.MusicPlayer;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.widget.GSImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 音乐列表的适配器
 */
@SuppressLint("InflateParams")
public class MusicListAdapter extends BaseAdapter {
	/**
	 * Read from AppManager once, when the adapter is constructed, so every row compares against
	 * the same player instance.
	 */
	private MusicPlayer musicPlayer = AppManager.getContext().musicPlayer;
	private LayoutInflater mInflater;
	private Context context;
	// 数据
	private ArrayList<Object> data;

	public MusicListAdapter(Context context, ArrayList<Object> data) {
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
			convertView = mInflater.inflate(R.layout.music_list_item, null);
			newsHolder.mBackground = convertView
					.findViewById(R.id.music_background);
			newsHolder.mTitle = (TextView) convertView
					.findViewById(R.id.media_title);
			newsHolder.mTime = (TextView) convertView
					.findViewById(R.id.media_time);
			newsHolder.praiseBt = (Button) convertView
					.findViewById(R.id.praise_bt);
			newsHolder.praiseBt.setCompoundDrawablePadding(1);
			// configureNews replaces this listener on every bind, so a recycled row's button uses
			// its current position.
			newsHolder.praiseBt.setOnClickListener(new GBButtonClickListener(position));
			newsHolder.mImageView = (GSImageView) convertView
					.findViewById(R.id.media_icon);
			convertView.setTag(newsHolder);
		} else {
			newsHolder = (NewsViewHolder) convertView.getTag();
		}
		configureNews(newsHolder, position);
		return convertView;
	}

	/**
	 * 按播放状态配置列表项的显示
	 */
	private void configureNews(NewsViewHolder newsHolder, int position) {
		GMedia media = (GMedia) data.get(position);
		if (media != null) {
			// praiseCount is a String, so it is set as text rather than looked up as a resource
			// id.
			newsHolder.praiseBt.setText(media.praiseCount);
			newsHolder.praiseBt.setSelected(media.hasPraised);
			newsHolder.praiseBt.setOnClickListener(new GBButtonClickListener(position));
			newsHolder.mTitle.setText(media.title);
			// updateTime is formatted by StringUtils as a year-month-day string.
			String date = StringUtils.stampToYearMonthDayString(media.updateTime);
			newsHolder.mTime.setText(date);
			Resources resources = context.getResources();
			// The highlight needs both playback and equal, non-null URLs. If the player is playing
			// "a.mp3", only the row whose vediourl is "a.mp3" turns red with the play icon. All
			// other rows, and every row when nothing plays, keep the white style.
			if(musicPlayer.mediaPlayer.isPlaying()) {
				if(media.vediourl == null || musicPlayer.videoUrl == null ||!musicPlayer.videoUrl.equals(media.vediourl)) {
					newsHolder.mBackground.setBackgroundColor(resources.getColor(R.color.white));
					newsHolder.mImageView.setImageResource(R.drawable.menu_music_selected);
					newsHolder.mTitle.setTextColor(resources.getColor(R.color.media_title));
					newsHolder.mTime.setTextColor(resources.getColor(R.color.gray));
				} else {
					newsHolder.mBackground.setBackgroundColor(context.getResources().getColor(R.color.gsred));
					newsHolder.mImageView.setImageResource(R.drawable.music_list_play);
					newsHolder.mTitle.setTextColor(resources.getColor(R.color.white));
					newsHolder.mTime.setTextColor(resources.getColor(R.color.white));
				}
			} else {
				newsHolder.mBackground.setBackgroundColor(resources.getColor(R.color.white));
				newsHolder.mImageView.setImageResource(R.drawable.menu_music_selected);
				newsHolder.mTitle.setTextColor(resources.getColor(R.color.media_title));
				newsHolder.mTime.setTextColor(resources.getColor(R.color.gray));
			}
		}
	}

	private class NewsViewHolder {
		public GSImageView mImageView;
		public TextView mTitle;
		public TextView mTime;
		public Button praiseBt;
		public View mBackground;
	}
	
	/**
	 * Praise click handler for one row, holding the data index it was bound to.
	 */
	public class GBButtonClickListener implements View.OnClickListener {
		private int position;

		public GBButtonClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			GMedia media = (GMedia) data.get(this.position);
			// Each item can be praised once from here; when hasPraised is already true, the click
			// does nothing.
			if(!media.hasPraised) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("articleid", media.articleid);
				map.put("username", AppManager.getContext().getUserName());
				map.put("type", "1");
				AppManager.getContext().praiseArticle(map);
				// The count is raised locally without waiting for praiseArticle's result, e.g. "7"
				// becomes "8", and hasPraised makes the button selected on redraw.
				media.praiseCount = String.valueOf(StringUtils.toInt(media.praiseCount) + 1);
				media.hasPraised = true;
				notifyDataSetChanged();
			}
		}
		
	}
}
