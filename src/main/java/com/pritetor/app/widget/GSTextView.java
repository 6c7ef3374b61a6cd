/*
 * Button that stores the text it shows and a shown flag, switching its background between two
 * colour resources whenever the flag is set.
 */
package com.pritetor.app.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Button;

import com.pritetor.app.R;

public class GSTextView extends Button
{
	private Paint mPaint;
	public String mTextValue;
	public boolean isShown;
	private Rect mBounds;
	private Context context;
	public GSTextView(Context context) {
		super(context);
		this.context = context;
	}

	public void setTextValue(String textValue) {
		this.mTextValue = textValue;
		setText(textValue);
	}

	public void setIsShown(boolean isShow) {
		this.isShown = isShow;
		if (isShown){
			// Colours are read through the Context kept by the constructor.
			setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		else{
			setBackgroundColor(context.getResources().getColor(R.color.gsred));
		}
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}
}
