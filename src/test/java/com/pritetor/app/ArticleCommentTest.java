/*
 * Exercises the comments screen against the stub server's seeded articles: the hot and latest
 * groups, paging, praising a comment once, failure tips with retry, and writing a comment.
 * openComments builds ArticleCommentActivity from an intent and waits until the tip view gives way
 * to the list. praiseButton finds a laid-out row by its texts, so tests re-find the button after
 * each click instead of holding one. Article helpers and the database come from ReadArticleTest.
 */
package com.pritetor.app;

import static com.pritetor.app.ReadArticleTest.db;
import static com.pritetor.app.ReadArticleTest.find;
import static com.pritetor.app.ReadArticleTest.openDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pritetor.app.bean.Comment;
import com.pritetor.app.ui.ArticleCommentActivity;
import com.pritetor.app.ui.MyCommentActivity;
import com.pritetor.app.ui.NewsDetailActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An article's comments, and writing a comment. */
@Config(qualifiers = "h1000dp")
public class ArticleCommentTest extends AppTestCase {

	/** Opens the comments screen with the detail screen's intent and waits until the comments replace the tip view. */
	static ExpandableListView openComments(Intent intent) {
		final ArticleCommentActivity activity = Robolectric.buildActivity(ArticleCommentActivity.class, intent).setup().get();
		waitFor("comments shown", new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.tipView).getVisibility() == View.GONE;
			}
		});
		return (ExpandableListView) activity.findViewById(R.id.listView);
	}

	static Button praiseButton(ExpandableListView list, String comment) {
		// Idles first so rows rebuilt after a click are laid out. Only the list's current children
		// are searched, so the row must be laid out; the tall h1000dp configuration gives room for
		// more rows.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(comment)) {
				return (Button) list.getChildAt(i).findViewById(R.id.praise_bt);
			}
		}
		// The message carries every visible text, to show what the list held.
		throw new AssertionError("no row with " + comment + " in " + texts(list));
	}

	@Test
	public void commentsShowGroupsLoadMoreAndPraiseOnce() throws Exception {
		NewsDetailActivity detail = openDetail("101");
		// The comments menu item starts the comments screen with the article's intent.
		shadowOf(detail).clickMenuItem(R.id.menu_comments);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		final ExpandableListView list = openComments(intent);
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 0 holds the 3 hot comments and group 1 the 15 latest; the hot rows after the first
		// carry praise counts 8 and 5.
		assertEquals(2, adapter.getGroupCount());
		assertTrue(texts(list).startsWith("热门评论 | 演示用户 | "));
		assertTrue(texts(list).contains(" | 12 | 说得很好（1） | "));
		assertTrue(texts(list).contains(" | 最新评论 | 积分达人 | "));
		assertEquals("期待后续报道（20）", ((Comment) adapter.getChild(1, 0)).content);
		assertEquals("8", ((Comment) adapter.getChild(0, 1)).praise);
		assertEquals("5", ((Comment) adapter.getChild(0, 2)).praise);
		assertEquals(3, adapter.getChildrenCount(0));
		assertEquals(15, adapter.getChildrenCount(1));

		Button more = (Button) list.findViewById(R.id.load_more_bt);
		// The button shows its loading text at once; the second page brings the latest group from
		// 15 to 17 rows, and with nothing left the footer is removed.
		more.performClick();
		assertEquals("正在加载…", more.getText().toString());
		waitFor("second page", new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getChildrenCount(1) == 17;
			}
		});
		assertEquals(0, list.getFooterViewsCount());

		// The first click praises, setting the count to 1 and selecting the button. A second click
		// on the re-found button changes nothing, and a local row keyed "1-20" with saveType 1
		// records the praise.
		praiseButton(list, "期待后续报道（20）").performClick();
		Button praise = praiseButton(list, "期待后续报道（20）");
		assertEquals("1", praise.getText().toString());
		assertTrue(praise.isSelected());
		praise.performClick();
		assertEquals("1", praiseButton(list, "期待后续报道（20）").getText().toString());
		assertEquals(1, db().getPraiseDao().queryForId("1-20").saveType);

		// remembered locally when the comments are shown again
		ExpandableListView again = openComments(intent);
		praise = praiseButton(again, "期待后续报道（20）");
		String count = praise.getText().toString();
		assertTrue(praise.isSelected());
		// Clicking a remembered praise leaves the count as it was.
		praise.performClick();
		assertEquals(count, praiseButton(again, "期待后续报道（20）").getText().toString());
	}

	@Test
	public void failedLoadsOfferRetry() throws Exception {
		// With the server down the first load fills the tip view with the network message and its
		// retry button; the retry click reloads once the server is back.
		server.setDown(true);
		final ArticleCommentActivity activity = Robolectric.buildActivity(ArticleCommentActivity.class,
				new Intent().putExtra("articleid", "101")).setup().get();
		final View tip = activity.findViewById(R.id.tipView);
		waitFor("error tip", new Callable<Boolean>() {
			public Boolean call() {
				return texts(tip).equals("网络连接失败，请检查网络是否连接 | 点击重试 | ");
			}
		});
		server.setDown(false);
		tip.findViewById(R.id.loadEndBt).performClick();
		waitFor("comments after retry", new Callable<Boolean>() {
			public Boolean call() {
				return tip.getVisibility() == View.GONE;
			}
		});
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.listView);
		final Button more = (Button) list.findViewById(R.id.load_more_bt);
		// A failed load-more turns the footer button into an enabled retry, and clicking it loads
		// the second page.
		server.setDown(true);
		more.performClick();
		waitFor("load more failed", new Callable<Boolean>() {
			public Boolean call() {
				return more.getText().toString().equals("加载失败，点击重试") && more.isEnabled();
			}
		});
		server.setDown(false);
		more.performClick();
		waitFor("second page after retry", new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getChildrenCount(1) == 17;
			}
		});
	}

	@Test
	public void writtenCommentShowsInCommentsAndMyCommentsWithPoints() throws Exception {
		// Article 403 starts without comments, so the tip shows the no-data text and the new
		// comment is later the only row.
		final ArticleCommentActivity none = Robolectric.buildActivity(ArticleCommentActivity.class,
				new Intent().putExtra("articleid", "403")).setup().get();
		waitFor("no comments yet", new Callable<Boolean>() {
			public Boolean call() {
				return texts(none.findViewById(R.id.tipView)).equals("暂无数据 | ");
			}
		});
		NewsDetailActivity detail = openDetail("403");
		// A new user from ReadArticleTest writes the comment; the test expects its score to read
		// "2" once the comment is sent.
		ReadArticleTest.newUser();
		shadowOf(detail).clickMenuItem(R.id.menu_write_comment);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A whitespace-only comment is refused locally with no request, so one idle is enough for
		// the toast.
		find(dialog.getWindow().getDecorView(), EditText.class).setText("  ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

		shadowOf(detail).clickMenuItem(R.id.menu_write_comment);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("B组读者的评论");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("comment sent and points for remark", new Callable<Boolean>() {
			public Boolean call() {
				return "评论成功".equals(ShadowToast.getTextOfLatestToast()) && "2".equals(AppManager.getContext().user.score);
			}
		});

		Intent intent = new Intent().putExtra("articleid", "403");
		ExpandableListView list = openComments(intent);
		// The new comment shows alone in the latest group with the new user's nickname and a
		// praise count of 0.
		assertTrue(texts(list), texts(list).matches("最新评论 \\| 读者B \\| .* \\| 0 \\| B组读者的评论 \\| "));

		// The user's own comments screen also lists it once its load finishes.
		final MyCommentActivity mine = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		waitFor("my comments", new Callable<Boolean>() {
			public Boolean call() {
				return texts(mine.findViewById(R.id.listView)).contains("B组读者的评论");
			}
		});
		assertEquals(View.VISIBLE, mine.findViewById(R.id.listView).getVisibility());
	}
}
