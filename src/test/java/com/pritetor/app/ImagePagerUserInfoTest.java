/*
 * Starts the simple image pager with three image maps and opening position 1. The test waits until
 * every page it made has finished loading its image, then jumps to the last page. It also checks
 * that the user info screen builds its content and that the WeChat callback activity finishes
 * itself.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.pritetor.app.ui.SimpleImagePagerActivity;
import com.pritetor.app.ui.UserInfoActivity;
import com.pritetor.app.wxapi.WXEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The simple image pager pages through "imglist"; the user info and WeChat callback screens open. */
public class ImagePagerUserInfoTest extends AppTestCase {

	@Test
	public void imagePagerPagesThroughImagesAndOtherScreensOpen() {
		useWifi();
		ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();
		// Each entry is a map holding only a url key; the pager reads the list from the imglist
		// extra and the start page from position.
		for (String name : new String[] { "a101", "a102", "b102" }) {
			HashMap<String, String> image = new HashMap<String, String>();
			image.put("url", "http://203.0.113.10/img/" + name + ".png");
			images.add(image);
		}
		Intent intent = new Intent(AppManager.getContext(), SimpleImagePagerActivity.class);
		intent.putExtra("imglist", images);
		intent.putExtra("position", 1);
		SimpleImagePagerActivity activity = Robolectric.buildActivity(SimpleImagePagerActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// around page 1 all three pages are made: each loads its image (spinner gone, no failure toast)
		waitFor("the images", new Callable<Boolean>() {
			public Boolean call() {
				// A page counts as ready only when its loading view is GONE. The check returns
				// false while any made page is still loading.
				for (int i = 0; i < pager.getChildCount(); i++) {
					if (pager.getChildAt(i).findViewById(R.id.loading).getVisibility() != View.GONE) {
						return false;
					}
				}
				// From page 1 the ViewPager keeps one page on each side, so all three pages exist
				// once loading is done.
				return pager.getChildCount() == 3;
			}
		});
		// No toast means no image load reported a failure.
		assertEquals(0, ShadowToast.shownToastCount());
		// Jumping straight to page 2 without animation drops page 0, since only one neighbour is
		// kept. That leaves two children.
		pager.setCurrentItem(2, false);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());

		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertFalse(info.isFinishing());
		assertTrue(((ViewGroup) info.findViewById(android.R.id.content)).getChildCount() > 0);
		// Started without extras, the WeChat callback activity finishes during setup.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}
}
