/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves it). Device side only:
 * the registration id is kept in preferences, and register() hands a REGISTRATION intent with a new
 * id to the app's receiver, as the push service would. Google's push server is not rebuilt.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stand-in device always has the push service. */
	public static void checkDevice(Context context) {
	}

	/** Throws when the manifest lacks the receiver that takes the app's push intents. */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
				.addCategory(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for " + ACTION_RECEIVE);
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.addCategory(context.getPackageName())
				.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
