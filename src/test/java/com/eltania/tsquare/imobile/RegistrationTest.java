/*
 * Drives the Registration screen under Robolectric with its AsyncTasks paused. start sets the
 * network type and device ids, tap clicks a preference row, and runTasks drains the background
 * work and the main looper in turn. The tests cover the package summary, the payment page opening
 * only on a mobile network, one request each to the identification and validation services per
 * check, the cancel warning, and the charging of a subscribed device. StandIn counts the server
 * requests each action causes.
 */
package com.eltania.tsquare.imobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.eltania.tsquare.imobile.purchasing.WapWebViewActivity;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@SuppressWarnings("deprecation")
public class RegistrationTest {

	/**
	 * Path of the validation service; tests compare its request count before and after an action.
	 */
	private static final String VALIDATE = "/cgicenter/subscription/validatemember.ashx";

	/** Background work of the screen's AsyncTasks, run when the test says so. */
	private final PausedExecutorService mTasks = new PausedExecutorService();

	/** Starts Registration as Map's Buy menu does, behind the gate, on a mobile or Wi-Fi network. */
	private Registration start(int networkType, String imei) {
		// Set before the activity is built, so tasks started in onCreate also wait for runTasks.
		ShadowPausedAsyncTask.overrideExecutor(mTasks);
		Application app = RuntimeEnvironment.getApplication();
		// TSUtility is a shared singleton and needs the application context before the screen
		// reads it.
		TSUtility.getInstance().setAppContext(app);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, networkType, 0, true, NetworkInfo.State.CONNECTED));
		Registration activity = Robolectric.buildActivity(Registration.class, new Intent(app, Registration.class)).setup().get();
		// Set on both the application and the activity, since each may hand out its own
		// TelephonyManager.
		for (Context c : new Context[] { app, activity }) {
			shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
			shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("520010000000001");
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the row of the preference in the list. */
	private void tap(Registration activity, String key) {
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == activity.findPreference(key))
				activity.getListView().performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the queued background work and what it hands back to the UI, until none is left. */
	private void runTasks() {
		// runAll returns how many tasks it ran; onPostExecute may queue more, so the loop repeats
		// until a pass runs none.
		while (mTasks.runAll() > 0)
			shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsCurrentPackageAndTimeRemaining() {
		TSUtility.getInstance().setCurrentPackage("14");
		TSUtility.getInstance().setExpireDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(System.currentTimeMillis() + (2 * 24 + 5) * 3600000L + 1800000L)));
		Registration activity = start(ConnectivityManager.TYPE_MOBILE, "352099001761481");
		assertEquals("1 Month", activity.findPreference("current_package").getSummary());
		assertEquals("2 days 5 hours", activity.findPreference("time_remaining").getSummary());
	}

	@Test
	public void packageRowOnMobileOpensPaymentPageAndChecksOnReturn() throws Exception {
		Registration activity = start(ConnectivityManager.TYPE_MOBILE, "352099001761481");
		tap(activity, "regis_month");
		// Started for a result, so Registration is called back when the payment page closes.
		Intent wap = shadowOf(activity).getNextStartedActivityForResult().intent;
		String url = "http://wap.billing.example/cgicenter/subscription/payment.ashx?ach_sta_id=30&pj_id=1&sv_id=2&language=en";
		assertEquals(WapWebViewActivity.class.getName(), wap.getComponent().getClassName());
		assertEquals(url, wap.getStringExtra("URL"));

		WapWebViewActivity page = Robolectric.buildActivity(WapWebViewActivity.class, wap).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// Back closes the payment page without setting a result.
		page.onBackPressed();
		assertTrue(page.isFinishing());

		// Counted first, so requests from earlier tests do not upset the comparison.
		int checks = StandIn.requests(VALIDATE).length();
		// Even a cancelled payment page leads to one validation request.
		shadowOf(activity).receiveResult(wap, Activity.RESULT_CANCELED, null);
		assertEquals("Checking...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		runTasks();
		assertEquals(checks + 1, StandIn.requests(VALIDATE).length());
	}

	@Test
	public void packageRowOnWifiAsksForTheMobileNetwork() {
		Registration activity = start(ConnectivityManager.TYPE_WIFI, "352099001761481");
		tap(activity, "regis_day");
		// On Wi-Fi the row gives only a toast, and no activity is started.
		assertEquals(activity.getString(R.string.wap_network_checking_warning), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void checkAsksLicenceAndBillingThenShowsPackage() throws Exception {
		Registration activity = start(ConnectivityManager.TYPE_MOBILE, "352099001761481");
		int ids = StandIn.requests("/imobile-api/identification.php").length();
		int checks = StandIn.requests(VALIDATE).length();
		tap(activity, "check_time_remaining");
		assertEquals("Checking...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		runTasks();
		assertEquals(ids + 1, StandIn.requests("/imobile-api/identification.php").length());
		assertEquals(checks + 1, StandIn.requests(VALIDATE).length());
		assertEquals(activity.getString(R.string.display_package_1), message());
		// The first dialog shown, the progress dialog, must be closed once the check ends.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}

	@Test
	public void cancellingTheCheckShowsCancelDialog() throws Exception {
		Registration activity = start(ConnectivityManager.TYPE_MOBILE, "352099001761481");
		tap(activity, "check_time_remaining");
		// Cancelled before any task runs; the warning must still be the latest alert after the
		// tasks finish.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.cancel_buying_warning), message());
		runTasks();
		assertEquals(activity.getString(R.string.cancel_buying_warning), message());
	}

	@Test
	public void subscribedDeviceGetsItsPackageCharged() throws Exception {
		// Makes the server report this device as subscribed to service 2; the finally block clears
		// it so later tests see no subscription.
		StandIn.set("wap_subscribed=352099001761499&wap_sv_id=2");
		try {
			Registration activity = start(ConnectivityManager.TYPE_MOBILE, "352099001761499");
			tap(activity, "check_time_remaining");
			runTasks();
			assertTrue(message().startsWith(activity.getString(R.string.confirm_matchkey_subject_text) + " T-Square traffic 1 month 30 THB"));
			// The charge request carries sv_code 14, the same code that then becomes the stored
			// current package.
			assertEquals("14", StandIn.requests("/imobile-api/wap_charging.php").getJSONObject(0).getJSONObject("query").getString("sv_code"));
			assertEquals("14", TSUtility.getInstance().getCurrentPackage());
			assertEquals("1 Month", activity.findPreference("current_package").getSummary());
			// A non-zero time remaining shows that an expiry date was stored with the package.
			assertFalse(TSUtility.getInstance().calculateTimeRemaining(TSUtility.getInstance().getExpireDate()) == 0);
		} finally {
			StandIn.set("wap_subscribed=");
		}
	}
}
