/*
 * Gives the app a base screen class that adds nothing to GSNetworkActivity's behaviour.
 */
package com.pritetor.app;

import com.pritetor.app.ui.GSNetworkActivity;

public class BaseActivity extends GSNetworkActivity {
 


}
