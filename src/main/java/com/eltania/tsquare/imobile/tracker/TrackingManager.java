package com.eltania.tsquare.imobile.tracker;

import android.app.Activity;

import com.eltania.tsquare.imobile.log.AccessLogManager;

/**
 * Called from every screen's onResume and onPause: keeps the access log of the app's use.
 */
public class TrackingManager {

	public static void onStartTracking(Activity activity) {
		AccessLogManager.onStartLog();
	}

	public static void onStopTracking() {
		AccessLogManager.onStopLog();
	}
}
