/*
 * Collects an email address and asks AppManager to start password recovery with it. The request
 * can come from the keyboard's send or Enter action or from a menu item, and both paths apply the
 * same email check and send one "username" parameter. The soft keyboard is requested as the screen
 * is created.
 */
package com.pritetor.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pritetor.app.AppManager;
import com.pritetor.app.R;
import com.pritetor.app.common.Logger;
import com.pritetor.app.common.StringUtils;
import com.pritetor.app.common.ToastUtils;

import java.util.HashMap;

public class ForgetPasswordActivity extends GSNetworkActivity {
	private EditText forgetPasswordEditText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		/**
		 * 找回密码
		 * */
		forgetPasswordEditText = (EditText) findViewById(R.id.forgetpassword_et);
		// Returns true for send or Enter whether or not the address passes, so the editor's
		// default handling is skipped; other actions return false and fall through.
		forgetPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    // If the action is "send" or the event is the "enter" key
			    if ((actionId == EditorInfo.IME_ACTION_SEND) || 
			        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			    	// v is the same field, so this reads the address just typed.
			    	String username = v.getText().toString();
			    	Logger.i(username);
			    	// Invalid input only raises a toast; no request is made.
			    	if (StringUtils.isEmail(username)) {
						HashMap<String, String> params = new HashMap<String, String>();
			    		params.put("username", username);
			    		
			    		AppManager.getContext().forgetPassword(params);
			    	} else {
			    		ToastUtils.show(getApplicationContext(), "请输入正确的邮箱地址");
			    	}
			        return true;
			    }
			    return false;
			}
		});
		InputMethodManager inputManager = (InputMethodManager) forgetPasswordEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard straight away so the user can type without tapping the field
		// first.
		inputManager.showSoftInput(forgetPasswordEditText, 0);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.forget_passwrd, menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same check and call as the keyboard path, so a change to one should be made to the
		// other.
		if (item.getItemId() == R.id.forget_password) {
			String username = forgetPasswordEditText.getText().toString();
	    	if (StringUtils.isEmail(username)) {
		    	HashMap<String, String> params = new HashMap<String, String>();
	    		params.put("username", username);
	    		
	    		AppManager.getContext().forgetPassword(params);
	    	} else {
	    		ToastUtils.show(getApplicationContext(), "请输入正确的邮箱地址");
	    	}
		}
		// Home closes the screen; the call still falls through to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
