/*
 * Opens the music list from the launcher's left menu and starts the player screen from its second
 * row. The test then drives play, pause, next and previous against the shared MusicPlayer held by
 * the application context. After the launcher comes back to the front, only the row of the track
 * now playing is highlighted. The launcher is stopped while the player screen runs and restarted
 * afterwards, so the list is checked after a real return.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.app.common.MusicPlayer;
import com.pritetor.app.ui.PlayMusicActivity;
import com.pritetor.app.ui.PritetorActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The left menu's music entry, play / pause / next / previous, and the playing row highlighted in the list. */
public class MusicTest extends AppTestCase {

	@Test
	public void playsMusicFromTheListAndHighlightsIt() throws Exception {
		for (int i = 1; i <= 4; i++) {
			// Registers each of the four urls with the shadow media player, giving a duration of
			// 180000 ms and no preparation delay, so playback can start on them.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(180000, 0));
		}
		ActivityController<PritetorActivity> controller = Robolectric.buildActivity(PritetorActivity.class).setup();
		PritetorActivity main = controller.get();
		main.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon).performClick();
		settle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// Menu row 2 opens the music list.
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		settle();
		final ListView list = (ListView) main.findViewById(R.id.listview);
		waitFor("music list", new Callable<Boolean>() {
			public Boolean call() {
				// The list reference is fixed right after the click. The wait passes once all four
				// rows are laid out.
				return list != null && list.getChildCount() == 4;
			}
		});
		assertTrue(texts(list).startsWith("春江花月夜"));
		// Row 1 is the second track, so the player screen and the player start on url(2).
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayMusicActivity.class.getName(), intent.getComponent().getClassName());
		// Pauses and stops the launcher while the player screen is in front. The later
		// restart().resume() brings it back.
		controller.pause().stop();

		PlayMusicActivity play = Robolectric.buildActivity(PlayMusicActivity.class, intent).setup().get();
		// The player belongs to the application context, so the player screen and the launcher's
		// list see the same current track.
		MusicPlayer player = AppManager.getContext().musicPlayer;
		TextView title = (TextView) play.findViewById(R.id.music_title);
		TextView playBt = (TextView) play.findViewById(R.id.music_play_bt);
		assertEquals("高山流水", title.getText().toString());
		assertEquals(url(2), player.videoUrl);
		assertTrue(player.mediaPlayer.isPlaying());
		playBt.performClick();
		assertFalse(player.mediaPlayer.isPlaying());
		assertEquals("播放", playBt.getText().toString());
		playBt.performClick();
		assertTrue(player.mediaPlayer.isPlaying());
		assertEquals("暂停", playBt.getText().toString());
		play.findViewById(R.id.music_next_bt).performClick();
		assertEquals("渔舟唱晚", title.getText().toString());
		assertEquals(url(3), player.videoUrl);
		play.findViewById(R.id.music_prev_bt).performClick();
		// From track 3, three steps back pass track 2 and track 1 and then wrap to the last track,
		// 4.
		play.findViewById(R.id.music_prev_bt).performClick();
		play.findViewById(R.id.music_prev_bt).performClick();
		assertEquals("梁祝", title.getText().toString());
		assertEquals(url(4), player.videoUrl);
		assertTrue(player.mediaPlayer.isPlaying());

		controller.restart().resume();
		settle();
		int red = main.getResources().getColor(R.color.gsred), white = main.getResources().getColor(R.color.white);
		// Only row 3, the track now playing, gets the red background and a white title. The other
		// rows keep a white background and the normal title colour.
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			int background = ((ColorDrawable) row.findViewById(R.id.music_background).getBackground()).getColor();
			assertEquals("row " + i, i == 3 ? red : white, background);
			assertEquals("row " + i, i == 3 ? white : main.getResources().getColor(R.color.media_title),
					((TextView) row.findViewById(R.id.media_title)).getCurrentTextColor());
		}
	}

	/**
	 * Maps track number i, 1 to 4, to its mp3 url, matching the data sources registered above.
	 */
	private static String url(int i) {
		return "http://203.0.113.10/media/m60" + i + ".mp3";
	}
}
