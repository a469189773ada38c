/*
 * Gives the map tests a running Map activity and a controllable GPS fix. start puts the app into
 * the state the activity expects: context, preferences and expiry in TSUtility, a device id, and
 * empty map files. It then sets a fix, launches the activity with status and expiry extras, and
 * drains the main looper. fix can be called again later to move the device. Contacts is a fixed
 * phone book that tests register as a content provider.
 */
package com.eltania.tsquare.imobile.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.eltania.tsquare.imobile.util.TSUtility;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts Map behind the gate as SplashScreen leaves things (app context, preferences,
 * map files copied, a valid IMEI) with GPS on and a location fix at Siam, Bangkok.
 */
public class MapScreen {

	/**
	 * Default fix point. start uses it, and the other map tests compare map centres and request
	 * coordinates against it.
	 */
	public static final double LATITUDE = 13.7465, LONGITUDE = 100.5348;

	/**
	 * Returns the controller, not the activity, so callers can pause, stop, destroy or send new
	 * intents. Expiry goes both into TSUtility and into the intent extras.
	 */
	public static ActivityController<Map> start(int status, String expireDate) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TSUtility.getInstance().setAppContext(app);
		TSUtility.getInstance().setPreference();
		TSUtility.getInstance().setExpireDate(expireDate);
		// The device id is set on the shadow TelephonyManager before Map is created, so Map finds
		// it when it reads the id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
		// The map files are created empty inside this folder: only their names exist, with no
		// content. Both language variants are made so either language setting finds its file.
		File dir = new File(Environment.getExternalStorageDirectory(), "TSquare_IMobile");
		dir.mkdirs();
		for (String name : new String[] { "tsthaimap_th.map", "tsthaimap_en.map" })
			new FileOutputStream(new File(dir, name)).close();
		// The first fix is set before the activity exists, so it reaches Map only as the
		// provider's last known location.
		fix(LATITUDE, LONGITUDE);
		Intent intent = new Intent(app, Map.class).putExtra("Status", status).putExtra("ExpireDate", expireDate);
		// setup() drives the activity through create, start, resume and visible. The idle that
		// follows runs whatever those steps posted to the main looper.
		ActivityController<Map> controller = Robolectric.buildActivity(Map.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** GPS on with a fix at the point (given to the providers' listeners and as last known location). */
	public static void fix(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Accuracy is 10 metres. The time and elapsed-realtime stamps are taken from the current
		// clocks, so the fix is dated as just taken.
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The provider is enabled before the location is simulated. The looper is then drained so
		// listeners have handled the fix before the method returns.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone's contacts: one person, under a local and an international number (ids 7 and 8). */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null selection returns both rows. Otherwise only the row whose id equals args[0]
			// is returned; for example, a lookup with "7" yields one row holding the local number.
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone._ID, Phone.NUMBER, Phone.DISPLAY_NAME });
			if (selection == null || args[0].equals("7"))
				cursor.addRow(new Object[] { 7, "0812345678", "Somchai" });
			if (selection == null || args[0].equals("8"))
				cursor.addRow(new Object[] { 8, "+66812345678", "Somchai" });
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
