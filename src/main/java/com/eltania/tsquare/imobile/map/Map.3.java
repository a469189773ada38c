package com.eltania.tsquare.imobile.map;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Map extends SherlockFragmentActivity implements MapEventsReceiver {
	private BroadcastReceiver mAlarmReceiver;
	private PendingIntent mAlarmIntent;
	private BroadcastReceiver mNetworkIntentReceiver;
	private BroadcastReceiver mGPSOffReceiver;
	private GetTimestampAsync mGetTimeAsync;
	private SearchLocationAsync mSearchLocationAsync;
	private TaxiDataAsync mTaxiDataAsync;
	private GetListTaxiAsync mGetListTaxiAsync;
	private GetAdvertiseImageAsync mGetAdvertiseImageAsync;
	private GetAdvertiseTextAsync mGetAdvertiseTextAsync;
	private UpdateAdvertiseImageTouchAsync mUpdateAdvertiseImageTouchAsync;

	private ImageView mPackageImageView;
	private Button mRefreshButton;
	private TextView mExpTextView;
	private String mExpireDate;
	private ToggleButton mRefreshToggle;
	private Handler mTrafficUpdateHandler;
	private Handler mImgFadeOutHandler;
	private Handler mRaderHandler;
	private Handler mTaxiUpdateHandler;
	private Handler mAdvertiseImageUpdateHandler;
	private Handler mAdvertiseTextUpdateHandler;
	private Handler mTextAdsMovingHandler;

	private int mViewHeight;
	private int mViewWidth;
	private int mCurrentOrientation;

	private TrafficTileProvider mTrafficTileProvider;
	private MapLabelProvider mMapLabelProvider;
	private TaxiLocationOverlay mTaxiLocationOverlay;
	private MyLocationNewOverlay mMyLocationOverlay;
	private Button mIVMyLocation;
	private Button mIVProblem;
	private Button mRefreshPOI;
	private TSMapView mMapView;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> mMarkerOverlays;

	private int mUsageStatus;

	enum dialogActionState {
		SHOW_TUTORIAL, EXPIRE_WARNING, SHOW_NOTIFICATION_MESSAGE, ENABLE_GPS_ALERT, AUTO_REFRESH_TRAFFIC, SHOW_TAXI, CANCEL_SHOW_TAXI, PASSENGER_ARRIVALS, MONITOR_TIMEOUT, DISTANCE_LIMIT, GPS_OFFLINE, SHARE_LOCATION_SMS, REQUEST_SHARE, SHARE_CONFIRM, MEMORY_CLEAR, EXIT
	}

	private Runnable moveTextTask = new Runnable() {
		@Override
		public void run() {
			moveTextAdvertise();
		}
	};

	private Runnable disLaunchTask = new Runnable() {
		@Override
		public void run() {
			mMapZoomIn.setVisibility(View.GONE);
			mMapZoomOut.setVisibility(View.GONE);
		}
	};

	private Runnable disRadarTask = new Runnable() {
		@Override
		public void run() {
			mMyLocationOverlay.stopSweep();
		}
	};

	private Runnable updateTrafficTask = new Runnable() {
		@Override
		public void run() {
			setTime(mExpireDate);
			updateTrafficTile();
			mMapView.invalidate();
		}
	};

	private Runnable updateTaxiTask = new Runnable() {
		@Override
		public void run() {
			updateTaxiPosition();
			mMapView.invalidate();
		}
	};

	private Runnable updateAdvertiseImageTask = new Runnable() {
		@Override
		public void run() {
			updateAdvertiseImage();
		}
	};

	private Runnable updateAdvertiseTextTask = new Runnable() {
		@Override
		public void run() {
			updateAdvertiseText();
		}
	};

	// Reverse-geocodes a marker's point and fills in its title and description
	private class GeocodingTask extends
			AsyncTask<Object, Void, List<Address>> {
		/**
		 * Set in doInBackground and read back in onPostExecute on the UI thread. Each task
		 * instance serves exactly one marker.
		 */
		ExtendedOverlayItem marker;

		@Override
		protected List<Address> doInBackground(Object... params) {
			marker = (ExtendedOverlayItem) params[0];
			return getAddress(marker.getPoint());
		}

		@Override
		protected void onPostExecute(List<Address> foundAdresses) {
			// Both a null list (IOException in getAddress) and an empty list fall through to the
			// "No info" title.
			if (foundAdresses != null && foundAdresses.size() > 0) {
				Address address = foundAdresses.get(0);
				marker.setTitle(address.getAddressLine(0).toString());
				StringBuilder sb = new StringBuilder();
				int n = address.getMaxAddressLineIndex();
				for (int i = 1; i <= n; i++) {
					if (i != 1) {
						sb.append(", ");
					}
					sb.append(address.getAddressLine(i));
				}
				String theAddress = new String(sb.toString());
				marker.setDescription(theAddress);
			} else {
				marker.setTitle("No info");
			}
			// Called only after the title and description are set, so the opened bubble gets the
			// filled-in marker.
			mInfoBubble.onOpen(marker);
		}
	}

	public ExtendedOverlayItem putMarkerItem(GeoPoint p) {
		// The marker is returned at once with an empty title and description. It is not added to
		// mMarkerOverlays here. The geocoding result fills it in later.
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem("", "", p,
				this);
		new GeocodingTask().execute(overlayItem);
		return overlayItem;
	}

	public ExtendedOverlayItem putMarkerItem(ExtendedOverlayItem item,
			GeoPoint p, String title, int markerResId) {
		// Removing the previous item keeps a single marker of this kind on the map. Pass null when
		// there is none yet.
		if (item != null) {
			mMarkerOverlays.removeItem(item);
		}
		Drawable marker = getResources().getDrawable(markerResId);
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(title, "", p,
				this);
		// Anchors the drawable's bottom centre on the point, so a pin's tip sits on the location.
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		overlayItem.setMarker(marker);
		mMarkerOverlays.addItem(overlayItem);
		// Redraws before geocoding starts, so the marker shows while the address is still loading.
		mMapView.invalidate();
		new GeocodingTask().execute(overlayItem);
		return overlayItem;
	}

	public List<Address> getAddress(GeoPoint p) {
		GeocoderNominatim geocoder = new GeocoderNominatim(this);
		List<Address> list = null;
		try {
			// The E6 values are integer microdegrees, so 13756331 * 1E-6 gives 13.756331 degrees.
			// At most one result is requested. The network lookup blocks, so this runs from
			// GeocodingTask.doInBackground and not on the UI thread. It returns null when the
			// lookup throws IOException.
			double dLatitude = p.getLatitudeE6() * 1E-6;
			double dLongitude = p.getLongitudeE6() * 1E-6;
			list = geocoder.getFromLocation(dLatitude, dLongitude, 1);
		} catch (IOException e) {
		}
		return list;
	}

	/**
	 * Null until setupActionBar inflates the custom bar. Package codes other than those listed
	 * fall back to ic_usage.
	 */
	private void updatePackageImageView() {
		if (mPackageImageView != null) {
			if (TSUtility.getInstance().getCurrentPackage().equals("Free")) {
				mPackageImageView.setImageResource(R.drawable.ic_free);
			} else if (TSUtility.getInstance().getCurrentPackage().equals("13")) {
				mPackageImageView.setImageResource(R.drawable.ic_1week);
			} else if (TSUtility.getInstance().getCurrentPackage().equals("14")) {
				mPackageImageView.setImageResource(R.drawable.ic_1month);
			} else if (TSUtility.getInstance().getCurrentPackage().equals("15")) {
				mPackageImageView.setImageResource(R.drawable.ic_3months);
			} else if (TSUtility.getInstance().getCurrentPackage().equals("16")) {
				mPackageImageView.setImageResource(R.drawable.ic_1day);
			} else {
				mPackageImageView.setImageResource(R.drawable.ic_usage);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mCurrentOrientation = newConfig.orientation;

		// Width and height are read again here because they swap on rotation.
		mViewHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		mViewWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();

		SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
		LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
		FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// In landscape the POI panel takes half the width, for example 640 of 1280 pixels, and
		// gets no anchor point. In portrait it is full width and anchors at 40%.
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			slidingUpPanelLayout.setAnchorPoint(0.0f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = (int) (mViewWidth * 0.5);
		} else {
			slidingUpPanelLayout.setAnchorPoint(0.4f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		poiLayout.setLayoutParams(poiLayoutParams);

		RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
		FrameLayout.LayoutParams mapLayoutParams = (FrameLayout.LayoutParams) mapLayout
				.getLayoutParams();
		mapLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		mapLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		mapLayoutParams.setMargins(0, 0, 0, 0);
		mapLayout.setLayoutParams(mapLayoutParams);

		// Re-applies the chosen language so it stays in effect after the configuration change.
		TSUtility.getInstance().updateLocale(
				TSUtility.getInstance().getLanguage(), this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.getTileProvider().clearTileCache();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mTrafficTileProvider.clearConcurrentHashMap();
		mTrafficTileProvider.clearTileCache();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Registers the SMS response receiver again for each new intent delivered to this
		// activity.
		registerSMSResponseReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A null app context means the shared TSUtility state is gone, so the MEMORY_CLEAR dialog
		// is shown.
		if (TSUtility.getInstance().getAppContext() == null) {
			AlertDialog alert = DialogAciton(dialogActionState.MEMORY_CLEAR);
			alert.show();
		}

		TSUtility.getInstance().setForceScreenOn(this, true);

		((MapTileProviderArray) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mMapView.getTileProvider().clearTileCache();

		mMyLocationOverlay.enableMyLocation();

		updatePackageImageView();

		mExpireDate = TSUtility.getInstance().getExpireDate();
		setTime(mExpireDate);

		// Traffic is drawn only while usage has not expired.
		if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode()) {
			showTraffic();
		} else {
			hideTraffic();
		}

		mCurrentOrientation = getResources().getConfiguration().orientation;

		showAdsBasedOnPrefs();

		mViewHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		mViewWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();

		// The toggle mirrors the stored auto-refresh mode. The manual refresh button is hidden
		// while auto-refresh is on.
		if (TSUtility.getInstance().getTrafficRefreshMode()) {
			mRefreshToggle.setChecked(true);
			mRefreshButton.setVisibility(View.INVISIBLE);
		} else {
			mRefreshToggle.setChecked(false);
			mRefreshButton.setVisibility(View.VISIBLE);
		}

		// Auto day/night switching runs only when "map_auto" is set (default true) and no alarm is
		// pending. onPause cancels the alarm and nulls it, so every resume re-evaluates the mode.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("map_auto", true) && mAlarmIntent == null) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// Day covers 07:00 to 18:59. Hour 19 already counts as night.
			if (hour >= 7 && hour < 19) {
				// day
				mapChangeMode(false);
				addMapModeReceiver(false);
			} else {
				// night
				mapChangeMode(true);
				addMapModeReceiver(true);
			}
		}

		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(
						mPreferenceListener);

		TrackingManager.onStartTracking(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		TSUtility.getInstance().setForceScreenOn(this, false);
		((MapTileProviderArray) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapView.getTileProvider().clearTileCache();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mTrafficTileProvider.clearConcurrentHashMap();
		mTrafficTileProvider.clearTileCache();
		mMyLocationOverlay.disableMyLocation();
		mMyLocationOverlay.disableFollowLocation();

		// Cancels the day/night alarm. It is nulled so the check in onResume schedules it again.
		if (mAlarmIntent != null) {
			mAlarmIntent.cancel();
			mAlarmIntent = null;
		}

		TrackingManager.onStopTracking();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Drops every pending runnable so none of them fires while the activity is not visible.
		mTrafficUpdateHandler.removeCallbacks(updateTrafficTask);
		mImgFadeOutHandler.removeCallbacks(disLaunchTask);
		mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);
		mRaderHandler.removeCallbacks(disRadarTask);
		mAdvertiseImageUpdateHandler.removeCallbacks(updateAdvertiseImageTask);
		mAdvertiseTextUpdateHandler.removeCallbacks(updateAdvertiseTextTask);
		mTextAdsMovingHandler.removeCallbacks(moveTextTask);

		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each task field stays null until its task is started, so only started tasks are
		// cancelled.
		if (mGetTimeAsync != null) {
			mGetTimeAsync.cancel(true);
		}

		if (mSearchLocationAsync != null) {
			mSearchLocationAsync.cancel(true);
		}

		if (mTaxiDataAsync != null) {
			mTaxiDataAsync.cancel(true);
		}

		if (mGetListTaxiAsync != null) {
			mGetListTaxiAsync.cancel(true);
		}

		if (mGetAdvertiseImageAsync != null) {
			mGetAdvertiseImageAsync.cancel(true);
		}

		if (mGetAdvertiseTextAsync != null) {
			mGetAdvertiseTextAsync.cancel(true);
		}

		if (mUpdateAdvertiseImageTouchAsync != null) {
			mUpdateAdvertiseImageTouchAsync.cancel(true);
		}

		mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);

		TSUtility.getInstance().setForceScreenOn(this, false);
		((MapTileProviderArray) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapView.getTileProvider().clearTileCache();
		mMapView.onDetach();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mMapLabelProvider.detach();
		mTrafficTileProvider.clearConcurrentHashMap();
		mTrafficTileProvider.clearTileCache();
		mTrafficTileProvider.detach();

		// Each receiver must have been registered by now, because unregisterReceiver throws
		// IllegalArgumentException for one that is not.
		unregisterReceiver(mNetworkIntentReceiver);
		unregisterReceiver(mGPSOffReceiver);
		unregisterReceiver(mAlarmReceiver);

		PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		
		System.gc();
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.bg_grey));
		View customNav = LayoutInflater.from(this).inflate(
				R.layout.mapbar_custom_view, null);
		mExpTextView = (TextView) customNav.findViewById(R.id.expTimeTextView);

		mPackageImageView = (ImageView) customNav
				.findViewById(R.id.packageTimeImageView);
		mRefreshButton = (Button) customNav.findViewById(R.id.refresh_btn);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users whose usage has expired get the warning instead of a traffic refresh.
				if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode()) {
					showTraffic();
				} else {
					AlertDialog alert = DialogAciton(dialogActionState.EXPIRE_WARNING);
					alert.show();
				}
			}
		});
		mRefreshToggle = (ToggleButton) customNav.findViewById(R.id.toggle);
		mRefreshToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TSUtility.getInstance()
						.getDisablePopupTrafficRefresh()) {
					AlertDialog alert = DialogAciton(dialogActionState.AUTO_REFRESH_TRAFFIC);
					alert.show();
				}
				// By the time onClick runs, the toggle has already changed state, so isChecked()
				// is the new mode.
				TSUtility.getInstance().setTrafficRefreshMode(
						mRefreshToggle.isChecked());
				if (mRefreshToggle.isChecked()) {
					mRefreshButton.setVisibility(View.INVISIBLE);
				} else {
					mRefreshButton.setVisibility(View.VISIBLE);
				}
				if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode()) {
					showTraffic();
				}
			}
		});
		updatePackageImageView();
		getSupportActionBar().setCustomView(customNav);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		setTime(mExpireDate);
	}

	private void setupMapView() {
		// Thai is checked first. Japanese uses the English map file but sets the language to "jp".
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"language_thai", false)) {
			setupMapView("tsthaimap_th.map");
			setMapLabelProvider("tsthaimap_th.map");
			TSUtility.getInstance().setLanguage("th");
		} else if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("language_japan", false)) {
			setupMapView("tsthaimap_en.map");
			setMapLabelProvider("tsthaimap_en.map");
			TSUtility.getInstance().setLanguage("jp");
		} else {
			setupMapView("tsthaimap_en.map");
			setMapLabelProvider("tsthaimap_en.map");
			TSUtility.getInstance().setLanguage("en");
		}

		// Runs after setLanguage so the locale matches the language just chosen.
		TSUtility.getInstance().updateLocale(
				TSUtility.getInstance().getLanguage(), this);

		mIVProblem = (Button) findViewById(R.id.networkProblemButton);
		mIVProblem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeToast(getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG);
			}
		});

		mIVMyLocation = (Button) findViewById(R.id.myLocationButton);
		mIVMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				Boolean enableNetworkProvider = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				Boolean enableGPSProvider = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);

				Location lastKnownLocationNetwork = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location lastKnownLocationGPS = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				// Alerts only when both providers are off. When a provider is on but has no fix
				// yet, a toast is shown instead.
				if (!enableNetworkProvider && !enableGPSProvider) {
					AlertDialog alert = DialogAciton(dialogActionState.ENABLE_GPS_ALERT);
					alert.show();
				} else if (lastKnownLocationNetwork == null
						&& lastKnownLocationGPS == null) {
					makeToast(getResources().getString(R.string.location_checking_text), Toast.LENGTH_LONG);
				} else {
					// Stops following the taxi before following the user's own location, so only
					// one overlay moves the map.
					mTaxiLocationOverlay.disableFollowLocation();
					mMyLocationOverlay.enableFollowLocation();
					mMapView.invalidate();
				}
			}
		});

		// onStop removes callbacks from this handler, so setupMapView must run before the activity
		// can stop.
		mImgFadeOutHandler = new Handler();
	}

	private void setupPOI() {
		mRefreshPOI = (Button) findViewById(R.id.refreshPoiButton);
		mRefreshPOI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				makeToast(getResources().getString(R.string.poi_refresh),
						Toast.LENGTH_LONG);
				refreshPOI();
			}
		});

		// The POI refresh button is shown only when getStatusAllPOI() returns true.
		if (getStatusAllPOI()) {
			mRefreshPOI.setVisibility(View.VISIBLE);
		} else {
			mRefreshPOI.setVisibility(View.INVISIBLE);
		}
	}
}
