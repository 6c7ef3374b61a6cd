/*
 * Drives the points mall in PritetorActivity under Robolectric. openMall opens the left menu,
 * picks its fifth entry and waits for the default segment's merchants; the tests then switch
 * segments, open merchant details and submit the exchange form. Rows are found by merchant name
 * through the adapter, scrolled into view and read back from their views, so stock and points are
 * checked on screen, in the app's user and on the stub server. Each step that posts work is
 * followed by settle or a polled wait, so asynchronous loads finish before anything is asserted.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.pritetor.app.bean.Merchant;
import com.pritetor.app.ui.GSWebViewActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.ui.MerchantDetailActivity;
import com.pritetor.app.ui.PritetorActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The points mall from the left menu, its two segments, the merchant detail and the exchange. */
public class PointsMallTest extends AppTestCase {

	@Test
	public void exchangesMerchantFromDetail() throws Exception {
		// Each exchange here costs 60 points, as the score checks below show, so this test needs a
		// user with enough of them.
		login(RICH_USER, RICH_PASSWORD);
		PritetorActivity main = openMall();
		ListView list = (ListView) main.findViewById(R.id.listview);
		// Adapter item 0 is the header: a list of recommended merchants rather than a single
		// Merchant, which is why it is cast to List before its entries are read.
		List<?> header = (List<?>) list.getAdapter().getItem(0);
		assertEquals("保温杯", ((Merchant) header.get(0)).name);
		assertEquals("蓝牙耳机", ((Merchant) header.get(1)).name);
		// Switching segment replaces the rows, so a merchant of the first segment must be gone and
		// the header must hold the other segment's recommendations.
		main.findViewById(R.id.shop_recommend_bt).performClick();
		waitForRows(list, "电子书阅读券");
		assertFalse(texts(list).contains("帆布袋"));
		assertEquals("话费充值卡10元", ((Merchant) ((List<?>) list.getAdapter().getItem(0)).get(0)).name);

		// The stock text is a three-character prefix followed by the number, so substring(3)
		// leaves only the digits; a row reading that prefix plus 7 gives stock 7.
		int stock = Integer.parseInt(stockOf(list, "电子书阅读券").substring(3));
		int score = Integer.parseInt(AppManager.getContext().user.score);
		MerchantDetailActivity detail = openDetail(main, list, "电子书阅读券");
		TextView remain = (TextView) detail.findViewById(R.id.remain_count);
		assertEquals("剩余：" + stock, remain.getText().toString());
		// Fields and the toast that each missing field causes, in form order.
		String[] fields = { "王", "北京", "123" }, toasts = { "真实姓名不能为空", "地址不能为空", "电话号码不能为空" };
		// filled = 0 leaves every field empty and expects the first toast; filled = 2 leaves only
		// the phone empty and expects the third.
		for (int filled = 0; filled < 3; filled++) {
			fillForm(detail.findViewById(R.id.exchange_bt), fields, filled);
			assertEquals(toasts[filled], ShadowToast.getTextOfLatestToast());
		}
		// Only the fully filled form reaches the server, lowering stock by one and the score by
		// 60, both in the app's user and on the server.
		fillForm(detail.findViewById(R.id.exchange_bt), fields, 3);
		AccountTest.waitForToast("兑换成功");
		assertEquals("剩余：" + (stock - 1), remain.getText().toString());
		assertEquals(String.valueOf(score - 60), AppManager.getContext().user.score);
		assertEquals(score - 60, AccountTest.serverScore(RICH_USER));

		// Pressing home makes the detail finish with result code 4. Robolectric does not pass that
		// result back by itself, so the test hands it to main, which then refreshes the row's
		// stock.
		detail.onOptionsItemSelected(new ActionMenuItem(detail, 0, android.R.id.home, 0, 0, ""));
		assertEquals(4, shadowOf(detail).getResultCode());
		shadowOf(main).receiveResult(detail.getIntent(), 4, shadowOf(detail).getResultIntent());
		settle();
		assertEquals("剩余：" + (stock - 1), stockOf(list, "电子书阅读券"));

		ShadowToast.reset(); // the list's own exchange button, with the same form
		// The row's own button opens the same form; starting from a score of 500, two exchanges
		// leave 380 on the server.
		fillForm(rowOf(list, "电子书阅读券").findViewById(R.id.exchange_bt), fields, 3);
		AccountTest.waitForToast("兑换成功");
		assertEquals("剩余：" + (stock - 2), stockOf(list, "电子书阅读券"));
		assertEquals(score - 120, AccountTest.serverScore(RICH_USER));
	}

	@Test
	public void refusesExchangeWithoutLoginStockOrPoints() throws Exception {
		// No user is logged in, so the exchange buttons on both the row and the detail only start
		// LoginActivity, without a url extra.
		PritetorActivity main = openMall();
		ListView list = (ListView) main.findViewById(R.id.listview);
		rowOf(list, "帆布袋").findViewById(R.id.exchange_bt).performClick();
		assertStarted(main, LoginActivity.class, null);
		openDetail(main, list, "帆布袋").findViewById(R.id.exchange_bt).performClick();
		assertStarted(main, LoginActivity.class, null);

		// Once logged in, the refusals are checked per merchant: one has no stock, and the other
		// costs more points than this user has.
		login(DEMO_USER, DEMO_PASSWORD);
		rowOf(list, "雨伞").findViewById(R.id.exchange_bt).performClick();
		assertEquals("暂无库存", ShadowToast.getTextOfLatestToast());
		openDetail(main, list, "雨伞").findViewById(R.id.exchange_bt).performClick();
		assertEquals("暂无库存", ShadowToast.getTextOfLatestToast());
		rowOf(list, "充电宝").findViewById(R.id.exchange_bt).performClick();
		assertEquals("您的积分不够", ShadowToast.getTextOfLatestToast());
		// A shortfall in points shows a toast and also opens the web page screen with a url extra;
		// the row and the detail are each checked against their own url.
		assertStarted(main, GSWebViewActivity.class, "http://www.points-portal.example/3g/jifen.html");
		openDetail(main, list, "充电宝").findViewById(R.id.exchange_bt).performClick();
		assertEquals("您的积分不够", ShadowToast.getTextOfLatestToast());
		assertStarted(main, GSWebViewActivity.class, "http://www.portal.example/3g/jifen.html");
		// None of the refusals got as far as showing the exchange form dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void listTakesTapsWhileTheOtherSegmentLoads() {
		// Taps a row while the new segment's answer is still pending; the test passes if the touch
		// throws nothing and the new rows still arrive afterwards.
		PritetorActivity main = openMall();
		ListView list = (ListView) main.findViewById(R.id.listview);
		main.findViewById(R.id.shop_recommend_bt).performClick();
		// a tap on a row before the other segment's answer
		int y = list.getChildAt(1).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, form a tap that the ListView handles as
		// a row click.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		waitForRows(list, "电子书阅读券");
	}

	/** The screen started last (Robolectric hands out the newest first), with its url extra. */
	private static void assertStarted(PritetorActivity main, Class<?> screen, String url) {
		// Each call takes one entry off the started-activity queue; a null url means the intent
		// carries no url extra.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
	}

	/**
	 * Taps the merchant's row and starts the detail screen with the Intent the list sent, passed through a Parcel as
	 * on a device (Robolectric would otherwise hand the list's own Merchant object over).
	 */
	private static MerchantDetailActivity openDetail(PritetorActivity main, ListView list, String name) {
		View row = rowOf(list, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		// The detail screen is started for a result, so it is taken from the for-result queue
		// rather than the plain one.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Rewinds the parcel so that createFromParcel reads the Intent from its first byte.
		parcel.setDataPosition(0);
		intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return Robolectric.buildActivity(MerchantDetailActivity.class, intent).setup().get();
	}

	private static PritetorActivity openMall() {
		PritetorActivity main = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		// The left menu opens from the action bar's custom view; settle lets it open before its
		// list is looked up.
		main.getSupportActionBar().getCustomView().findViewById(R.id.menu_icon).performClick();
		settle();
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		// The fifth menu entry opens the mall, and position and id are both 4.
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		settle();
		// Callers receive the mall with the default segment's rows already loaded.
		waitForRows((ListView) main.findViewById(R.id.listview), "帆布袋");
		return main;
	}

	private static void waitForRows(final ListView list, final String text) {
		waitFor("merchants " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Texts are re-read on every poll, so rows that arrive later are seen.
				return texts(list).contains(text);
			}
		});
	}

	/** The row of the merchant, scrolled into view. */
	private static View rowOf(ListView list, String name) {
		// Searches the adapter rather than the child views, so merchants scrolled out of view are
		// found too; the header item is a List and fails the instanceof test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Merchant && name.equals(((Merchant) item).name)) {
				list.setSelection(i);
				settle();
				// After scrolling, the child index is the adapter position minus the first visible
				// position: position 9 with first visible 7 gives child 2.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no merchant " + name);
	}

	private static String stockOf(ListView list, String name) {
		return ((TextView) rowOf(list, name).findViewById(R.id.merchant_remain_count)).getText().toString();
	}

	/** Taps exchange, fills the first `filled` fields of the form and confirms it. */
	private static void fillForm(View exchangeButton, String[] fields, int filled) {
		// The click shows the form, which is then the latest AlertDialog.
		exchangeButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Same order as fields, so fields[i] goes into ids[i].
		int[] ids = { R.id.realname, R.id.address, R.id.phone };
		for (int i = 0; i < filled; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
		}
		// With a field empty, confirming only shows a toast; settle lets that toast or the
		// exchange request be processed before the caller checks it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}
}
