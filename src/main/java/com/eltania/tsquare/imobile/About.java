package com.eltania.tsquare.imobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.eltania.tsquare.imobile.util.TSUtility;

/**
 * Map's "About" menu item: the app's name and version, in the AboutDialog theme.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + "\n" + TSUtility.getInstance().getPackageInfo().versionName);
		setContentView(text);
	}
}
