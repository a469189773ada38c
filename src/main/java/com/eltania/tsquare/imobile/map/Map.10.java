package com.eltania.tsquare.imobile.map;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.api.TSquareAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Map extends SherlockFragmentActivity implements
		MapEventsReceiver {

	private GeoPoint mTaxiLocation;
	private TaxiLocationOverlay mTaxiLocationOverlay;
	private PathOverlay mPath;
	
	private RelativeLayout taxiIDIcon;
	
	private String mTaxiID;
	private userMode mUserMode;
	private int mTaxiTrackingCount = 0;

	private TSMapView mMapView;
	private MyLocationNewOverlay mMyLocationOverlay;

	/**
	 * Polls the server for one taxi's state and reduces it to a code: 0 failure, 1 not in group, 2
	 * meter off, 3 tracking limit reached, 4 location updated, 5 distance limit, 6 GPS offline.
	 */
	private class TaxiDataAsync extends AsyncTask<String, Void, Integer> {

		private userMode tNextUserMode;

		private TaxiDataAsync() {
		}

		private TaxiDataAsync(userMode pNextUserMode) {
			tNextUserMode = pNextUserMode;
		}

		@Override
		protected Integer doInBackground(String... urls) {
			int result = 0;
			double latitude = 0;
			double longitude = 0;

			// Viewers send 0,0 instead of their own position; other modes need a current fix here.
			if ((mUserMode != userMode.VIEWER) && (tNextUserMode != userMode.VIEWER)) {
				// Microdegrees back to degrees, e.g. 37566500 / 1E6 = 37.5665.
				latitude = ((double) mMyLocationOverlay.getMyLocation()
						.getLatitudeE6()) / 1E6;
				longitude = ((double) mMyLocationOverlay.getMyLocation()
						.getLongitudeE6()) / 1E6;
			}

			try {
				String[] mResult = TSquareAPI.getInstance().getTaxiData(
						mTaxiID, latitude, longitude);
				// Parse the result
				// 0 : in group or not
				// 1 : coordinate
				// 2 : meter status
				// 3 : tracking limit
				// 4 : long distance
				// 5 : offline status

				if (mUserMode == userMode.NORMAL) {
					// In NORMAL mode the distance limit only blocks a switch to VIEWEE.
					if (mResult[0].equals("0")) {
						result = 1;
					} else if (mResult[2].equals("0")) {
						result = 2;
					} else if (tNextUserMode == userMode.VIEWEE
							&& mResult[4].equals("0")) {
						result = 5;
					} else if (mResult[5].equals("0")) {
						result = 6;
					} else {
						mTaxiLocation = GeoPoint.fromDoubleString(mResult[1],
								',');
						result = 4;
					}
				} else if (mUserMode == userMode.VIEWEE){
					mTaxiTrackingCount++;
					// The count rises before the check, so with a limit of 10, polls 1 to 9 pass
					// and the tenth returns 3.
					if (mTaxiTrackingCount < Integer.parseInt(mResult[3])) {
						if (mResult[2].equals("0")) {
							result = 2;
						} else if (mResult[4].equals("0")) {
							result = 5;
						} else if (mResult[5].equals("0")){
							result = 6;
						} else {
							mTaxiLocation = GeoPoint.fromDoubleString(
									mResult[1], ',');
							result = 4;
						}
					} else {
						result = 3;
					}
				} else {
					mTaxiTrackingCount++;
					if (mTaxiTrackingCount < Integer.parseInt(mResult[3])) {
						if (mResult[2].equals("0")) {
							result = 2;
						} else if (mResult[5].equals("0")){
							result = 6;
						} else {
							mTaxiTrackingCount++;
							mTaxiLocation = GeoPoint.fromDoubleString(
									mResult[1], ',');
							result = 4;
						}
					} else {
						result = 3;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any exception, whether network, parsing or a short result array, leaves result at 0,
			// which onPostExecute reports as a network problem.
			return result;
		}

		@Override
		protected void onPostExecute(Integer iResult) {
			if (mUserMode == userMode.NORMAL) {
				// In NORMAL mode every failure hides the taxi ID icon and keeps the current mode.
				if (iResult == 0) {
					makeToast(getString(R.string.network_problem_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else if (iResult == 1) {
					makeToast(getString(R.string.taxi_out_of_group_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else if (iResult == 2) {
					makeToast(getString(R.string.taxi_meter_off_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else if (iResult == 5) {
					makeToast(getString(R.string.taxi_distance_limit_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else if (iResult == 6) {
					makeToast(getString(R.string.taxi_gps_offline_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else {
					mMyLocationOverlay.disableFollowLocation();
					// The mode changes only after a successful first poll; the no-argument
					// constructor leaves the next mode null.
					mUserMode = tNextUserMode;

					mTaxiLocationOverlay.setLocation(mTaxiLocation);
					mPath.addPoint(mTaxiLocation);
					mMapView.getController().animateTo(mTaxiLocation);
					mMapView.invalidate();

					showTaxi();
				}
			} else if (mUserMode == userMode.VIEWEE) {
				if (iResult == 0) {
					makeToast(getString(R.string.network_problem_warning),
							Toast.LENGTH_LONG);
				} else if (iResult == 2) {
					// While tracking, a meter-off, limit or distance result pauses tracking
					// instead of just warning.
					pauseTaxi(2);
				} else if (iResult == 3) {
					pauseTaxi(3);
				} else if (iResult == 5) {
					pauseTaxi(5);
				} else if (iResult == 6) {
					makeToast(getString(R.string.taxi_gps_offline_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else {
					// The map recentres only while follow is on; the marker and path still update.
					if (mTaxiLocationOverlay.getFollowStatus()){
						mMapView.getController().animateTo(mTaxiLocation);
					}
					mTaxiLocationOverlay.setLocation(mTaxiLocation);
					mPath.addPoint(mTaxiLocation);
					mMapView.invalidate();
				}
			} else {
				if (iResult == 0) {
					makeToast(getString(R.string.network_problem_warning),
							Toast.LENGTH_LONG);
				} else if (iResult == 2) {
					pauseTaxi(2);
				} else if (iResult == 6) {
					makeToast(getString(R.string.taxi_gps_offline_warning),
							Toast.LENGTH_LONG);
					taxiIDIcon.setVisibility(View.GONE);
				} else {
					if (mTaxiLocationOverlay.getFollowStatus()){
						mMapView.getController().animateTo(mTaxiLocation);
					}
					mTaxiLocationOverlay.setLocation(mTaxiLocation);
					mPath.addPoint(mTaxiLocation);
					mMapView.invalidate();
				}
			}
		}
	}

	private class UpdateAdvertiseImageTouchAsync extends
			AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urls) {
			// Runs without a result handler; urls[0] must be present.
			TSquareAPI.getInstance().updateAdvertiseImageTouchLog(urls[0]);
			return null;
		}
	}

	enum dialogActionState {
		SHOW_TUTORIAL, EXPIRE_WARNING, SHOW_NOTIFICATION_MESSAGE, ENABLE_GPS_ALERT, AUTO_REFRESH_TRAFFIC, SHOW_TAXI, CANCEL_SHOW_TAXI, PASSENGER_ARRIVALS, MONITOR_TIMEOUT, DISTANCE_LIMIT, GPS_OFFLINE, SHARE_LOCATION_SMS, REQUEST_SHARE, SHARE_CONFIRM, MEMORY_CLEAR, EXIT
	}

	enum userMode {
		NORMAL, VIEWEE, VIEWER
	}

	private class findTaxiTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
				// myLocation
			GeoPoint p = mMyLocationOverlay.getMyLocation();
			return TSquareAPI.getInstance().findTaxi(
					((double) p.getLatitudeE6() / 1000000),	((double) p.getLongitudeE6() / 1000000),
					20);
		}

		@Override
		protected void onPostExecute(String pResult) {
			if (pResult != null) {
				try {
					// The server returns a bare JSON array, so it is wrapped in an object to parse
					// it with JSONObject.
					String s = "{\"results\":" + pResult + "}";
					JSONObject j = new JSONObject(s);
					JSONArray tokenList = j.getJSONArray("results");

					int len = tokenList.length();
					if (len != 0) {
						for (int i = 0; i < len; i++) {
							JSONObject rec = tokenList.getJSONObject(i);
							// Accessing an taxi item
							int latE6 = (int) (rec.getDouble("lat") * 1E6);
							int lngE6 = (int) (rec.getDouble("lng") * 1E6);
							OverlayItem item = new OverlayItem("", "", new GeoPoint(latE6, lngE6));
							item.setMarker(getResources().getDrawable(R.drawable.ic_taxipoi));
						}
						
						// Display result
						Toast.makeText(Map.this, getResources().getString(R.string.find_neartaxi_heading_message) + " " + String.valueOf(len) + " "
										+ getResources().getString(R.string.find_neartaxi_ending_message), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(Map.this, getResources().getString(R.string.cannot_find_neartaxi_message), Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON gives an error toast; a null result shows nothing at all.
					Toast.makeText(Map.this, getResources().getString(R.string.find_neartaxi_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
