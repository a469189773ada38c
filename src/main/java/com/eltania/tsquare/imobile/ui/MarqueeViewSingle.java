package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line of text that scrolls sideways, round and round, once started (the map's GPS-off bar).
 */
public class MarqueeViewSingle extends TextView {

	public MarqueeViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	public void setText1(String text) {
		setText(text);
	}

	public void setColor(int color) {
		setTextColor(color);
	}

	/** A TextView's marquee runs while the view is selected. */
	public void startMarquee() {
		setSelected(true);
	}
}
