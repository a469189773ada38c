package com.eltania.tsquare.imobile;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference row with an icon (android:icon in the XML, or setIcon), a title and a summary.
 */
public class IconPreferenceScreen extends Preference {

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
