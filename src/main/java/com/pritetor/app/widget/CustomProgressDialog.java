/*
 * Builds a dialog with no title whose content is a horizontal row: a spinning ProgressBar followed
 * by the message text, vertically centred, with 16 dp of padding around them.
 */
package com.pritetor.app.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a spinning progress bar and a message, built in code.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String message) {
		super(context);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels for this screen, for example 32 px at density 2.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.addView(new ProgressBar(context));
		TextView messageView = new TextView(context);
		messageView.setText(message);
		// Left padding only, to separate the text from the spinner.
		messageView.setPadding(padding, 0, 0, 0);
		layout.addView(messageView);
		setContentView(layout);
	}
}
