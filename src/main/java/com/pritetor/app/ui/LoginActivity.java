package com.pritetor.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.bean.User;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;
import com.pritetor.app.volley.Response;
import com.pritetor.app.volley.VolleyError;
import com.pritetor.app.widget.CustomProgressDialog;

import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends GSNetworkActivity {
	
	private EditText userNameEt;
	private EditText passwordEt;
	private CustomProgressDialog progressDialog;
	private boolean isloaddata = false; // 加载数据标识
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		userNameEt = (EditText) findViewById(R.id.login_user_name_et);
		passwordEt = (EditText) findViewById(R.id.login_password_et);
		
		Button loginBt = (Button) findViewById(R.id.login_submit_bt);
		loginBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = userNameEt.getText().toString();
				if (StringUtils.isEmpty(name)) {
					ToastUtils.show(LoginActivity.this, "请输入邮箱");
					return;
				}
				if (!StringUtils.isEmail(name)) {
					ToastUtils.show(LoginActivity.this, "请输入有效的邮箱");
					return;
				}
				String pwd = passwordEt.getText().toString();
				if (StringUtils.isEmpty(pwd)) {
					ToastUtils.show(LoginActivity.this, "请输入密码");
					return;
				}
				if (!isloaddata) {
					login(name, pwd);
				}
			}
		});
		
		// 注册成功后RegisterActivity返回3，再传给打开登录界面的一方
		findViewById(R.id.login_register_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, 3);
			}
		});
		
		findViewById(R.id.login_forget_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 登录，成功后保存用户并关闭界面
	 */
	private void login(final String name, final String pwd) {
		isloaddata = true;
		progressDialog = new CustomProgressDialog(this, getResources().getString(R.string.load_ing));
		progressDialog.show();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", name);
		map.put("password", pwd);
		AppManager.getContext().login(map, new Response.Listener<JSONObject>() {
			
			@Override
			public void onResponse(JSONObject response) {
				progressDialog.dismiss();
				isloaddata = false;
				if (response != null && !response.has("error_desc")) {
					SharedPreferences sharedPreferences = getSharedPreferences("pritetor", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.clear();
					editor.putString("pritetor_user", name);
					editor.putString("pritetor_password", pwd);
					editor.commit();
					
					User user = new User(response);
					try {
						AppManager.getContext().loginWithUser(user);
						AppManager.getContext().recordPritetorScore("login");
					} catch (SQLException e) {
						e.printStackTrace();
						ToastUtils.show(AppManager.getContext(), e.getLocalizedMessage());
						editor.clear();
						editor.commit();
						return;
					}
					setResult(0);
					finish();
				} else if (response != null) {
					try {
						ToastUtils.show(LoginActivity.this, response.getString("error_desc"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				isloaddata = false;
				ToastUtils.showVolleyError(LoginActivity.this, error);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3 && resultCode == 3) {
			setResult(3);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
