/*
 * Checks the push path end to end: a C2DM RECEIVE broadcast must start GCMIntentService, and that
 * service, once run, must send the message on as a local broadcast with the action "imobile-msg".
 * The one-element array lets the anonymous receiver pass its value out to the test.
 */
package com.eltania.tsquare.imobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GCMIntentServiceTest {

	@Test
	public void pushedMessageComesOutAsLocalBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final String[] received = new String[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0] = intent.getStringExtra("msg");
			}
		}, new IntentFilter("imobile-msg"));

		// The package and category are set to the app's own package so its receiver matches; the
		// text goes in the "message" extra and must come back as "msg".
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "Accident on Rama IV"));
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

		// Robolectric records the started service without running it, so the test builds the
		// service from the recorded intent and starts it itself.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		StandIn.waitFor(() -> received[0] != null);
		assertEquals("Accident on Rama IV", received[0]);
	}
}
