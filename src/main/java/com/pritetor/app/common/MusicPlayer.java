/*
 * Wraps one MediaPlayer for the whole app. play resets it onto a new url, pause and resume toggle
 * playback, and videoUrl keeps the last requested source.
 */
package com.pritetor.app.common;

import android.media.MediaPlayer;

/**
 * 音乐播放器，整个应用共用一个（AppManager.musicPlayer）
 */
public class MusicPlayer {
	public MediaPlayer mediaPlayer;
	/** 正在播放的地址 */
	public String videoUrl;

	public MusicPlayer() {
		mediaPlayer = new MediaPlayer();
	}

	/**
	 * Plays url from the start. A source that cannot be opened leaves the player stopped.
	 */
	public void play(String url) {
		// Set before the attempt, so videoUrl holds the url even when opening it fails.
		videoUrl = url;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(url);
			// prepare is synchronous, so play blocks its caller until the source is ready, which
			// includes a network stream buffering.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Goes on after pause(); does nothing before the first play.
	 */
	public void resume() {
		if (videoUrl != null && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}
}
