/*
 * Starts the launcher activity once and walks through its first screen. It waits until the
 * window's texts hold the first column tabs and a known headline, checks that the home tab comes
 * first, and renders the decor view into a PNG. It then taps the action bar's menu and user icons
 * to open the SlidingMenu's left and right panes, and ends with one back press. Each click is
 * followed by settle() before its effect is asserted.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pritetor.app.ui.PritetorActivity;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the launcher activity, waits for the home feed, saves the window to
 * target/start.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestCase {

	@Test
	public void startsWithColumnsMenusAndHomeFeed() throws Exception {
		useWifi();
		final PritetorActivity activity = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		final View window = activity.getWindow().getDecorView();
		waitFor("home feed and column tabs", new Callable<Boolean>() {
			public Boolean call() {
				String texts = texts(window);
				return texts.contains("要闻") && texts.contains("体育") && texts.contains("全国铁路迎来春运客流高峰");
			}
		});
		Thread.sleep(1500);
		settle();
		String texts = texts(window);
		System.out.println("On screen: " + texts);
		assertTrue(texts.startsWith("首页") || texts.contains("首页 | 要闻"));
		// createBitmap throws for a width or height of 0, so the window must already be laid out
		// by this point.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative and resolves against the working directory; a missing target folder
		// makes this throw FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved target/start.png");

		SlidingMenu menu = activity.getSlidingMenu();
		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon).performClick();
		settle();
		assertTrue(menu.isMenuShowing());
		ListView menuList = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(5, menuList.getAdapter().getCount());
		activity.getSupportActionBar().getCustomView().findViewById(R.id.user_icon).performClick();
		settle();
		assertTrue(menu.isSecondaryMenuShowing());
		assertTrue(texts(activity.findViewById(R.id.person_center)).contains("立即登录"));

		// Only the first back press is sent, so only its toast is checked, not the activity
		// leaving.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}
}
