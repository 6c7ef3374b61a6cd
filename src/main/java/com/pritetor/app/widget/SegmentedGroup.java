/*
 * Restyles the RadioButtons already in the group each time setTintColor is called. Each gets a
 * background and a text colour that depend on its state, loses its radio circle and has its text
 * centred. Buttons added later stay unstyled until the method is called again.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup drawn as a segmented control: the checked segment is filled with the tint colour,
 * the others are outlined in it.
 */
public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context) {
		super(context);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Tints the segments: checked ones are filled with tintColor and keep a text colour that
	 * stands out on it, unchecked ones show tintColor text inside a tintColor outline.
	 */
	public void setTintColor(int tintColor) {
		// The outline is 1 dp wide, in pixels.
		int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// The tint counts as light when the channel sum passes 384. White (765) gets black checked
		// text, while a dark red such as 200, 30, 30 (260) gets white.
		boolean lightTint = Color.red(tintColor) + Color.green(tintColor) + Color.blue(tintColor) > 3 * 128;
		int checkedTextColor = lightTint ? Color.BLACK : Color.WHITE;
		for (int i = 0; i < getChildCount(); i++) {
			// Children that are not RadioButtons are left as they are.
			if (!(getChildAt(i) instanceof RadioButton)) {
				continue;
			}
			RadioButton button = (RadioButton) getChildAt(i);
			// New drawables for each button, so no two buttons share one instance.
			GradientDrawable checked = new GradientDrawable();
			checked.setColor(tintColor);
			checked.setStroke(stroke, tintColor);
			GradientDrawable unchecked = new GradientDrawable();
			unchecked.setColor(Color.TRANSPARENT);
			unchecked.setStroke(stroke, tintColor);
			StateListDrawable background = new StateListDrawable();
			// The checked state must be added before the empty catch-all, because the first
			// matching state wins.
			background.addState(new int[] { android.R.attr.state_checked }, checked);
			background.addState(new int[] {}, unchecked);
			button.setBackgroundDrawable(background);
			// Removes the radio circle, so only the segment background shows.
			button.setButtonDrawable(null);
			button.setGravity(Gravity.CENTER);
			// Uses the same first-match order as the background: checked text first, then
			// tintColor for every other state.
			button.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_checked }, {} },
					new int[] { checkedTextColor, tintColor }));
		}
	}
}
