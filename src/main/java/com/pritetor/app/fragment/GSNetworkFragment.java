package com.pritetor.app.fragment;

import android.support.v4.app.Fragment;

import com.pritetor.app.widget.GSShowTipView;

/**
 * Base of the fragments that load from the server. Each subclass assigns showTipView from its own
 * view and drives it while its requests run.
 */
public class GSNetworkFragment extends Fragment {

	protected GSShowTipView showTipView;

	public GSNetworkFragment() {
	}
}
