package com.pritetor.app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.GMedia;
import com.pritetor.app.common.MusicPlayer;

import java.util.ArrayList;

/**
 * 播放音乐：播放列表中index项的vediourl，上一首/下一首在列表两端循环
 */
public class PlayMusicActivity extends GSNetworkActivity {
	
	private MusicPlayer musicPlayer = AppManager.getContext().musicPlayer;
	private ArrayList<Object> list;
	private int index;
	private TextView titleTv;
	private Button playBt;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_music);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		list = (ArrayList<Object>) getIntent().getSerializableExtra("list");
		index = getIntent().getIntExtra("index", 0);
		titleTv = (TextView) findViewById(R.id.music_title);
		playBt = (Button) findViewById(R.id.music_play_bt);
		playBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (musicPlayer.mediaPlayer.isPlaying()) {
					musicPlayer.pause();
					playBt.setText("播放");
				} else {
					musicPlayer.resume();
					playBt.setText("暂停");
				}
			}
		});
		findViewById(R.id.music_prev_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index = (index - 1 + list.size()) % list.size();
				play();
			}
		});
		findViewById(R.id.music_next_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index = (index + 1) % list.size();
				play();
			}
		});
		play();
	}
	
	private void play() {
		GMedia media = (GMedia) list.get(index);
		titleTv.setText(media.title);
		musicPlayer.play(media.vediourl);
		playBt.setText("暂停");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
