package com.eltania.tsquare.imobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Passes the system's location-provider changes on as
 * "com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT", whose int extra
 * "com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT_VALUE" is 1 while GPS is on and 0 while it is
 * off (Map shows or hides its GPS-off bar).
 */
public class GPSProviderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Intent gpsIntent = new Intent("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT");
		gpsIntent.putExtra("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT_VALUE",
				locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0);
		context.sendBroadcast(gpsIntent);
	}
}
