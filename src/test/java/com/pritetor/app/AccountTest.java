/*
 * Drives the account screens through Robolectric against the shared stub server. Each test starts
 * the main activity with its right-hand person center open, taps the center's header to get the
 * intent it started for a result, and builds that activity from the intent. It then feeds the
 * activity's result code back with receiveResult so the header is redrawn. Form input goes through
 * submitLogin and submitRegister; server checks wait with waitForToast or waitFor, while local
 * field checks read the latest toast at once. serverScore reads the score straight from the server
 * to compare it with what the app shows.
 */
package com.pritetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.ui.ForgetPasswordActivity;
import com.pritetor.app.ui.LoginActivity;
import com.pritetor.app.ui.PersonInfoActivity;
import com.pritetor.app.ui.PritetorActivity;
import com.pritetor.app.ui.RegisterActivity;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, forgotten password, profile and log out, from the person center. */
public class AccountTest extends AppTestCase {

	@Test
	public void logsInFromPersonCenter() throws Exception {
		PritetorActivity main = startMain();
		Intent loginIntent = clickHeader(main);
		assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// The three field checks run before any request, so their toast is already the latest one
		// without waiting; they come in order: empty email, malformed email, empty password.
		submitLogin(login, "", "");
		assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast());
		submitLogin(login, "demo", "");
		assertEquals("请输入有效的邮箱", ShadowToast.getTextOfLatestToast());
		submitLogin(login, DEMO_USER, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		submitLogin(login, DEMO_USER, "wrong1");
		waitForToast("用户名或密码错误");
		// With the server down the login fails with the network toast and the screen stays open,
		// so the same activity is reused for the real login below.
		server.setDown(true);
		submitLogin(login, DEMO_USER, DEMO_PASSWORD);
		waitForToast("网络连接失败，请检查网络是否连接");
		assertFalse(login.isFinishing());
		server.setDown(false);

		// The score is read before logging in so the reward can be checked as a difference: a
		// server score of 10 must read 15 afterwards, both in the app's user and on the server.
		final int before = serverScore(DEMO_USER);
		submitLogin(login, DEMO_USER, DEMO_PASSWORD);
		waitFor("points for login", new Callable<Boolean>() {
			public Boolean call() {
				return AppManager.getContext().user != null
						&& String.valueOf(before + 5).equals(AppManager.getContext().user.score);
			}
		});
		assertTrue(login.isFinishing());
		// A successful login finishes with result code 0; the main activity is given that code
		// below to refresh its header.
		assertEquals(0, shadowOf(login).getResultCode());
		assertEquals(before + 5, serverScore(DEMO_USER));
		// The login is remembered for the next start in the pritetor preferences, and the user row
		// is cached in the local database with the server's nickname.
		SharedPreferences prefs = login.getSharedPreferences("pritetor", Context.MODE_PRIVATE);
		assertEquals(DEMO_USER, prefs.getString("pritetor_user", null));
		assertEquals(DEMO_PASSWORD, prefs.getString("pritetor_password", null));
		assertEquals("演示用户", OpenHelperManager.getHelper(login, SQLiteHelperOrm.class).getUserDao()
				.queryForId(DEMO_USER).nickname);
		shadowOf(main).receiveResult(loginIntent, 0, null);
		assertEquals("演示用户", header(main).getText().toString());
	}

	@Test
	public void registersFromLoginScreen() throws Exception {
		PritetorActivity main = startMain();
		Intent loginIntent = clickHeader(main);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		login.findViewById(R.id.login_register_bt).performClick();
		Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
		// The name is made unique with nanoTime because the one stub server lives for the whole
		// run and would refuse a name registered earlier, as the seed user's attempt below shows.
		String name = "c1-" + System.nanoTime() + "@example.com";
		// Local checks come first and in order: a name that is not an email, a password under six
		// characters, then an empty nickname; none of them reaches the server.
		submitRegister(register, "c1", "123456", "新人");
		assertEquals("请输入有效的邮箱作为用户名", ShadowToast.getTextOfLatestToast());
		submitRegister(register, name, "12345", "新人");
		assertEquals("密码长度至少是6位", ShadowToast.getTextOfLatestToast());
		submitRegister(register, name, "123456", "");
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		submitRegister(register, DEMO_USER, "123456", "新人");
		waitForToast("该用户名已被注册");
		assertFalse(register.isFinishing());

		submitRegister(register, name, "123456", "新人");
		waitFor("registered", finishing(register));
		// Registering finishes with result code 3, logs the new user in, stores the name in the
		// preferences and earns 20 points on the server.
		assertEquals(3, shadowOf(register).getResultCode());
		assertEquals(name, login.getSharedPreferences("pritetor", Context.MODE_PRIVATE).getString("pritetor_user", null));
		assertEquals("新人", AppManager.getContext().user.nickname);
		waitFor("points for regist", new Callable<Boolean>() {
			public Boolean call() {
				return "20".equals(AppManager.getContext().user.score);
			}
		});
		assertEquals(20, serverScore(name));

		// The login screen passes code 3 on by finishing with the same code, and the main
		// activity, fed that code, shows the new nickname.
		shadowOf(login).receiveResult(registerIntent, 3, null);
		assertTrue(login.isFinishing());
		assertEquals(3, shadowOf(login).getResultCode());
		shadowOf(main).receiveResult(loginIntent, 3, null);
		assertEquals("新人", header(main).getText().toString());
	}

	@Test
	public void forgottenPasswordToastsServerAnswer() throws Exception {
		// The editor's send action and the menu item both submit the address: a malformed one is
		// rejected at once, while a known and an unknown address each get their toast from the
		// server's answer.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_forget_bt).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		ForgetPasswordActivity forget = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
		EditText email = (EditText) forget.findViewById(R.id.forgetpassword_et);
		email.setText("demo");
		email.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
		email.setText(DEMO_USER);
		email.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitForToast("重置密码的邮件已发送到" + DEMO_USER);
		email.setText("nobody@example.com");
		forget.onOptionsItemSelected(new ActionMenuItem(forget, 0, R.id.forget_password, 0, 0, "发送"));
		waitForToast("该邮箱尚未注册");
	}

	@Test
	public void showsProfileAndLogsOut() throws Exception {
		// Logs in through AppManager and stores the credentials as LoginActivity does, so the main
		// activity starts already showing the nickname and its header opens PersonInfoActivity
		// instead of the login screen.
		login(DEMO_USER, DEMO_PASSWORD);
		AppManager.getContext().getSharedPreferences("pritetor", Context.MODE_PRIVATE).edit()
				.putString("pritetor_user", DEMO_USER).putString("pritetor_password", DEMO_PASSWORD).commit();
		PritetorActivity main = startMain();
		assertEquals("演示用户", header(main).getText().toString());
		Intent infoIntent = clickHeader(main);
		assertEquals(PersonInfoActivity.class.getName(), infoIntent.getComponent().getClassName());
		PersonInfoActivity info = Robolectric.buildActivity(PersonInfoActivity.class, infoIntent).setup().get();
		String shown = texts(info.getWindow().getDecorView());
		assertTrue(shown, shown.contains(DEMO_USER) && shown.contains("演示用户"));
		assertEquals(AppManager.getContext().user.score, ((TextView) info.findViewById(R.id.info_score)).getText().toString());
		// Logging out finishes the info screen with result code 1 and clears the app's user and
		// the stored user name. Fed that code, the main activity's header falls back to its login
		// prompt and opens LoginActivity again.
		info.findViewById(R.id.logout_bt).performClick();
		assertTrue(info.isFinishing());
		assertEquals(1, shadowOf(info).getResultCode());
		assertNull(AppManager.getContext().user);
		assertNull(info.getSharedPreferences("pritetor", Context.MODE_PRIVATE).getString("pritetor_user", null));
		shadowOf(main).receiveResult(infoIntent, 1, null);
		assertEquals("立即登录", header(main).getText().toString());
		assertEquals(LoginActivity.class.getName(), clickHeader(main).getComponent().getClassName());
	}

	/**
	 * Builds the main activity and taps the action bar's user icon to open the secondary sliding
	 * menu; settle lets the menu's delayed work run before the menu is checked as showing.
	 */
	private static PritetorActivity startMain() {
		PritetorActivity main = Robolectric.buildActivity(PritetorActivity.class).setup().get();
		main.getSupportActionBar().getCustomView().findViewById(R.id.user_icon).performClick();
		settle();
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		return main;
	}

	/** The person center fragment's header (not the right menu's shell of the same layout). */
	private static TextView header(PritetorActivity main) {
		return (TextView) main.getSupportFragmentManager().findFragmentById(R.id.person_center).getView()
				.findViewById(R.id.username);
	}

	/**
	 * The header's parent takes the click; the intent returned is the one the main activity
	 * started for a result, which tests build and later answer with receiveResult.
	 */
	private static Intent clickHeader(PritetorActivity main) {
		((View) header(main).getParent()).performClick();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/**
	 * Empty strings are passed as they are, so each validation branch of the login screen can be
	 * reached.
	 */
	private static void submitLogin(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.login_user_name_et)).setText(name);
		((EditText) login.findViewById(R.id.login_password_et)).setText(password);
		login.findViewById(R.id.login_submit_bt).performClick();
	}

	private static void submitRegister(RegisterActivity register, String name, String password, String nickname) {
		((EditText) register.findViewById(R.id.user_name_et)).setText(name);
		((EditText) register.findViewById(R.id.password_et)).setText(password);
		((EditText) register.findViewById(R.id.nickname_et)).setText(nickname);
		register.findViewById(R.id.register_bt).performClick();
	}

	/**
	 * A waitFor condition that turns true once the activity has called finish, as screens do after
	 * a successful server answer.
	 */
	static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Matches only the latest toast, so an older toast with the same text would end the wait at
	 * once; the tests expect a different text at each step.
	 */
	static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The user's score on the server (get_userinfo.php, through the proxy the stub server set). */
	static int serverScore(String username) throws Exception {
		return serverAnswer("get_userinfo.php", username).getInt("score");
	}

	/** The server's answer to one of its pages asked for a user. */
	static JSONObject serverAnswer(String page, String username) throws Exception {
		// The username is URL-encoded so an email's @ goes as %40; the request uses the app's
		// fixed server address and reaches the stub server through the proxy it set.
		URL url = new URL("http://203.0.113.10/gsapp/" + page + "?username=" + URLEncoder.encode(username, "UTF-8"));
		// The \A delimiter makes the whole body one token, so next returns all of it; an empty
		// body would make next throw.
		Scanner scanner = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
		String body = scanner.next();
		scanner.close();
		return new JSONObject(body);
	}
}
