/*
 * Screen that only shows the user-info layout on top of its network base activity.
 */
package com.pritetor.app.ui;

import android.os.Bundle;

import com.pritetor.app.R;

public class UserInfoActivity extends GSNetworkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
	}

}
