/*
 * Robolectric tests of SplashScreen, started from the package's launch intent as the launcher
 * would start it. Before each test, setUp registers external storage figures with ShadowStatFs and
 * a device ID with the telephony shadow. Each test then drives the screen by waiting for a
 * particular alert dialog: the EULA after the map copy, the refused-licence dialog, the device ID
 * dialog or the no-network dialog. The requests the licence server received are read back through
 * StandIn.
 */
package com.eltania.tsquare.imobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The launch gate, started from the manifest's launcher intent. */
@RunWith(AppTestRunner.class)
public class SplashScreenTest {

	private static final String IMEI = "352099001761482";
	private Application mApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// Registers 65536 blocks in all for external storage, 32768 of them free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 65536, 32768, 32768);
		imei(IMEI);
	}

	private void imei(String imei) {
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	private SplashScreen start() {
		return Robolectric.buildActivity(SplashScreen.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup().get();
	}

	/** Waits for a showing alert dialog with this message (or, for the EULA, this positive button). */
	private AlertDialog waitForDialog(final String text) throws Exception {
		StandIn.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))
					|| text.equals(((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void copiesMapPartsWithProgressThenShowsEula() throws Exception {
		start();
		waitForDialog(mApp.getString(R.string.eula_accept));
		// The first dialog shown is the install progress dialog, and by the time the EULA appears
		// it reads 100.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(mApp.getString(R.string.splash_map_thai_installation), shadowOf(progress).getMessage());
		assertEquals(100, progress.getProgress());
		// Each map ships as four asset parts, .001 to .004. The joined file on external storage
		// must match their summed length exactly, so a missing or doubled part fails the test.
		for (String lang : new String[] { "th", "en" }) {
			long parts = 0;
			for (int i = 1; i <= 4; i++)
				parts += mApp.getAssets().openFd("tsthaimap_" + lang + ".map.00" + i).getLength();
			assertEquals(parts, new File(Environment.getExternalStorageDirectory(), "TSquare_IMobile/tsthaimap_" + lang + ".map").length());
		}
	}

	@Test
	public void leavingDuringTheMapCopyShowsNothingMore() throws Exception {
		// Background AsyncTask work waits in a paused executor, so the copy cannot finish until
		// runAll runs, which is after the screen has been destroyed.
		PausedExecutorService copies = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(copies);
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel(); // back on the progress dialog, then back out of the screen
		splash.pause().stop().destroy();
		// The copy finishing after destroy must show nothing new: the latest dialog is still the
		// cancelled progress dialog.
		copies.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void declineFinishes() throws Exception {
		SplashScreen splash = start();
		waitForDialog(mApp.getString(R.string.eula_accept)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void acceptStoresLanguageAndTheLicenceServerRefuses() throws Exception {
		start();
		waitForDialog(mApp.getString(R.string.eula_accept)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting stores English as the language and turns on traffic refresh before the licence
		// call is refused.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("language_english", false));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("TSQ_TRAFFIC_REFRESH", false));
		waitForDialog(mApp.getString(R.string.splash_brand_problem));
		// The agreement request must carry this device ID with accept "1", checked against the
		// JSON text of the recorded requests.
		StandIn.waitFor(() -> StandIn.requests("/imobile-api/agreement.php").toString().contains("\"imei\":\"" + IMEI + "\",\"accept\":\"1\""));
	}

	@Test
	public void invalidImeiGivesImeiDialog() throws Exception {
		// The screen rejects this device ID with the IMEI dialog.
		imei("000000000000000");
		start();
		waitForDialog(mApp.getString(R.string.splash_imei_problem));
	}

	@Test
	public void noNetworkGivesNetworkDialog() throws Exception {
		// Clearing the active network info makes the screen show the network warning.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		waitForDialog(mApp.getString(R.string.network_disable_warning));
	}
}
