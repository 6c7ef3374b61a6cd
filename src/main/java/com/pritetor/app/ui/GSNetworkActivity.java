package com.pritetor.app.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pritetor.app.widget.GSShowTipView;

/**
 * Base of the screens that load from the server. Each subclass assigns showTipView from its own
 * layout and drives it while its requests run.
 */
public class GSNetworkActivity extends SherlockFragmentActivity {

	protected GSShowTipView showTipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
