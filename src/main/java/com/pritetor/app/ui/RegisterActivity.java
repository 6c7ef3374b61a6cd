/*
 * Registers a new account from an email-style user name, a password and a nickname, then logs in
 * with the same credentials and stores the user locally. The register button's click handler
 * checks the input and calls register, which sends a register request and then a login request.
 * Only a successful login writes SharedPreferences, inserts a User row and sets dismissActivity.
 * The progress dialog's dismiss listener reads that flag, so dismissing the dialog is what
 * finishes the activity with result code 3.
 */
package com.pritetor.app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.database.SQLiteHelperOrm;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends GSNetworkActivity {
	
	private EditText userNameEt;
	private EditText passwordEt;
	private EditText nicknameEt;
	private EditText repasswordEt;
	private EditText mobileEt;
	private EditText addressEt;
	private CustomProgressDialog progressDialog;
	/**
	 * When this is true at the moment the progress dialog is dismissed, the dismiss listener
	 * resets it and finishes the activity with result 3.
	 */
	private boolean dismissActivity = false;
	/**
	 * Set true when register starts and set false again by each callback of the register/login
	 * chain that ends it.
	 */
	private boolean isloaddata = false; // 加载数据标识
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		getSupportActionBar().setHomeButtonEnabled(true);

		userNameEt = (EditText) findViewById(R.id.user_name_et);
		passwordEt = (EditText) findViewById(R.id.password_et);
		nicknameEt = (EditText) findViewById(R.id.nickname_et);

		// The keyboard is requested after a 400 ms delay on the timer's own thread, and the task
		// then cancels the timer so the thread does not outlive this single run.
		Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                InputMethodManager inputManager = (InputMethodManager) userNameEt.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(userNameEt, 0);
                timer.cancel();
            }
        }, 400);
		
        Button register_bt = (Button)findViewById(R.id.register_bt);
        register_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				userNameEt.setCursorVisible(false);
				passwordEt.setCursorVisible(false);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 	
				
				
				// The checks run in order and stop at the first failure, each with its own toast:
				// the user name must pass StringUtils.isEmail, the password needs at least 6
				// characters (so "12345" is refused and "123456" is accepted), and the nickname
				// must be non-empty.
				String name = userNameEt.getText().toString();
				if(!StringUtils.isEmail(name))
				{
					ToastUtils.show(RegisterActivity.this, "请输入有效的邮箱作为用户名");
					return;
				}
				String pwd = passwordEt.getText().toString();								
				if(pwd == null || pwd.length()<6)
				{
					ToastUtils.show(RegisterActivity.this, "密码长度至少是6位");
					return;
				}
				
				String nickname = nicknameEt.getText().toString();
				if(nickname == null || nickname.length() == 0)
				{
					ToastUtils.show(RegisterActivity.this, "请输入昵称");
					return;
				}
				
				//符合条件
				register(name,pwd,nickname,null,null);
			}
		});
	}
	
	/**
	 * Cancels any dialog that is still open and replaces it with a new one showing the given
	 * string resource.
	 */
	public void showProgress(int resID, boolean canBack) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new CustomProgressDialog(this, getResources()
				.getString(resID));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissActivity) {
					dismissActivity = false;
					RegisterActivity.this.setResult(3);
					RegisterActivity.this.finish();
				}
			}
		});
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	
	/**
	 * 注册操作，成功后自动登录
	 * 
	 * @param name
	 * @param pwd
	 * @param nickname
	 * @param mobile
	 * @param address
	 */
	public void register(final String name, final String pwd, final String nickname, final String mobile, final String address) {
		showProgress(R.string.load_ing, true);
		isloaddata = true;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", name);
		map.put("password", pwd);
		// Optional fields are added only when StringUtils.isEmpty says they have content, while
		// the user name and password are always sent.
		if(!StringUtils.isEmpty(nickname)){
			map.put("nickname", nickname);
		}
		if(!StringUtils.isEmpty(mobile)){
			map.put("mobile", mobile);
		}
		if(!StringUtils.isEmpty(address)){
			map.put("address", address);
		}
		AppManager.getContext().register(map, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				// A null register reply ends the chain with no message, and any non-null reply
				// moves on to login with the same user name and password.
				if (response != null) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("username", name);
					map.put("password", pwd);
					AppManager.getContext().login(map, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							// Login counts as successful only when the reply is non-null and has
							// no "error_desc" key; otherwise the text under that key is shown as a
							// toast.
							if (response != null && !response.has("error_desc")) {
								
								SharedPreferences sharedPreferences = getSharedPreferences("pritetor", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
					            // clear() removes every entry in the "pritetor" preferences before
					            // the new user name and password are written, so no earlier values
					            // remain.
					            editor.clear();
					            editor.putString("pritetor_user", name);
					            editor.putString("pritetor_password", pwd);
					            editor.commit();
					            
								SQLiteHelperOrm databaseHelper = OpenHelperManager.getHelper(
										AppManager.getContext(), SQLiteHelperOrm.class);
								try {
									Dao<User, String> userDao = databaseHelper.getUserDao();
									// The User is built from the registration arguments with null
									// as its third argument, and it is inserted through the
									// ORMLite DAO before loginWithUser and the "regist" score
									// call.
									User user = new User(name, nickname, null, mobile, address);
									userDao.create(user);
									AppManager.getContext().loginWithUser(user);
									AppManager.getContext().recordPritetorScore("regist");
									// This must be set before dismissProgress runs below, because
									// the dismiss listener reads it to close the screen.
									dismissActivity = true;
								} catch (SQLException e) {
									e.printStackTrace();	
									ToastUtils.show(AppManager.getContext(), e.getLocalizedMessage());
									// If the insert fails, the credentials just saved are erased
									// again and dismissActivity stays false, so the screen stays
									// open.
									editor.clear();
									editor.commit();
								}
								
							} else {
								try {
									ToastUtils.show(RegisterActivity.this,
											response.getString("error_desc"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Runs on both the success path and the "error_desc" path, and the
							// dismiss it triggers is what fires the dismiss listener.
							dismissProgress();
							isloaddata = false;
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							dismissProgress();
							ToastUtils.showVolleyError(RegisterActivity.this, error);
							isloaddata = false;
						}
					});
				}else{
					dismissProgress();
					isloaddata = false;
				}
				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgress();
				ToastUtils.showVolleyError(RegisterActivity.this, error);
				isloaddata = false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId())
    	{
    		// The action-bar home button closes the screen, and the item is still passed on to the
    		// superclass.
    		case android.R.id.home:
    			this.finish();
    			break;
    	}
    	return super.onOptionsItemSelected(item);
	}
}
