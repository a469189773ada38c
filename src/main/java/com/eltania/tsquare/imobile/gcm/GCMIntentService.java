/*
 * Receives GCM push callbacks for one sender ID, logs registration changes and errors, and relays
 * each message's "message" extra to in-process receivers as a local broadcast with action
 * "imobile-msg" and extra "msg".
 */
package com.eltania.tsquare.imobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String str) {
		Log.d("TSquare-GCM", "onError: "+str);
	}

	@Override
	protected void onRegistered(Context context, String str) {
		Log.d("TSquare-GCM", "onRegistered: "+str);
	}

	@Override
	protected void onUnregistered(Context context, String str) {
		Log.d("TSquare-GCM", "onUnregistered: "+str);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("TSquare-GCM", "onMessage");

		// from data
		String msg = intent.getStringExtra("message");
		sendMessage(msg); // notify activity
	}
	
	private void sendMessage(String msg) {
		// send intent to activity
		Intent intent = new Intent("imobile-msg");
		intent.putExtra("msg", msg);
		// LocalBroadcastManager delivers only within this app's process, to receivers registered
		// for the "imobile-msg" action.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
}
