/*
 * Checks that a pushed message becomes an in-app dialog while the home screen is in the foreground
 * and a notification once it is paused, and that each one opens the pushed article. push builds
 * the JSON payload, hands it to the push agent, and then runs the service the agent started,
 * because Robolectric only records service starts. The last test follows the points menu to the
 * web page screen.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.pritetor.app.api.MyPushIntentService;
import com.pritetor.app.ui.GSWebViewActivity;
import com.pritetor.app.ui.MySorceActivity;
import com.pritetor.app.ui.NewsDetailActivity;
import com.pritetor.app.ui.PritetorActivity;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push messages and the web page screen. */
public class PushAndWebPageTest extends AppTestCase {

	/** Delivers a push through PushAgent to the service PritetorActivity registered, and runs that service. */
	static void push(String title, String articleid) {
		// The payload is built by string concatenation, so title and articleid must not contain
		// quotes or backslashes.
		PushAgent.getInstance(AppManager.getContext()).deliver(
				"{\"title\":\"" + title + "\",\"text\":\"推送正文\",\"extra\":{\"articleid\":\"" + articleid + "\"}}");
		Intent intent = shadowOf(AppManager.getContext()).getNextStartedService();
		assertEquals(MyPushIntentService.class.getName(), intent.getComponent().getClassName());
		// Runs the service's start handling once, with start id 1.
		Robolectric.buildService(MyPushIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void pushShowsDialogInForegroundAndNotificationInBackground() throws Exception {
		ActivityController<PritetorActivity> controller = Robolectric.buildActivity(PritetorActivity.class).setup();
		PritetorActivity home = controller.get();
		push("前台推送", "102");
		waitFor("push dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("前台推送", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the work posted by the click runs before the started activity
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("102", opened.getStringExtra("articleid"));

		// Pausing takes home out of the foreground, so later pushes must raise notifications
		// instead of dialogs.
		controller.pause();
		final NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		push("后台推送", "103");
		push("第二条推送", "105");
		waitFor("notifications", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getAllNotifications().size() == 2;
			}
		});
		// Still only the dialog from the first push: the background pushes showed none.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		// each notification opens its own article
		Map<String, String> titles = new HashMap<String, String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// getSavedIntent gives the Intent inside the PendingIntent, so each notification's
			// article can be opened directly.
			Intent content = shadowOf(notification.contentIntent).getSavedIntent();
			assertEquals(NewsDetailActivity.class.getName(), content.getComponent().getClassName());
			NewsDetailActivity detail = ReadArticleTest.openDetail(content);
			// Keyed by notification title, so the checks below do not depend on the order of the
			// notifications.
			titles.put(notification.extras.getString(Notification.EXTRA_TITLE),
					ReadArticleTest.text(detail, R.id.news_title));
		}
		assertEquals("城市公园扩建工程全面完工", titles.get("后台推送"));
		assertEquals("新能源汽车下乡活动启动", titles.get("第二条推送"));
	}

	@Test
	public void pointsMenuOpensWebPageOnItsUrl() throws Exception {
		login(DEMO_USER, DEMO_PASSWORD);
		MySorceActivity points = Robolectric.buildActivity(MySorceActivity.class).setup().get();
		shadowOf(points).clickMenuItem(R.id.my_score_menu);
		// The menu item's started Intent is used to build the web page screen, which then loads
		// its url into a WebView found anywhere under its container.
		Intent intent = shadowOf(points).getNextStartedActivity();
		GSWebViewActivity page = Robolectric.buildActivity(GSWebViewActivity.class, intent).setup().get();
		WebView web = ReadArticleTest.find(page.findViewById(R.id.web_container), WebView.class);
		assertEquals("http://www.portal.example/3g/jifen.html", shadowOf(web).getLastLoadedUrl());
	}
}
