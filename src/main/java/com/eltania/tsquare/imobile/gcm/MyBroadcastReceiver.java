/*
 * Routes incoming GCM intents to GCMIntentService by returning its fully qualified class name.
 */
package com.eltania.tsquare.imobile.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyBroadcastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.eltania.tsquare.imobile.gcm.GCMIntentService";
	}

}
