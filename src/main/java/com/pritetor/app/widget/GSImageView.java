/*
 * ImageView subclass with no added behaviour; the shorter constructors chain to the three-argument
 * one with null attributes and style 0.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GSImageView extends ImageView{

	public GSImageView(Context context) {
		this(context,null);
	}
	public GSImageView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public GSImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
