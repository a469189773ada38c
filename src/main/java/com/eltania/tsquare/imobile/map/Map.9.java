package com.eltania.tsquare.imobile.map;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eltania.tsquare.imobile.PromotionWebViewActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.SplashScreen;
import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.poi.CCTVListView;
import com.eltania.tsquare.imobile.poi.EstateListView;
import com.eltania.tsquare.imobile.poi.EventListView;
import com.eltania.tsquare.imobile.poi.GasolineE85ListView;
import com.eltania.tsquare.imobile.poi.GasolineLPGListView;
import com.eltania.tsquare.imobile.poi.GasolineNGVListView;
import com.eltania.tsquare.imobile.poi.JunctionListView;
import com.eltania.tsquare.imobile.poi.POIOption;
import com.eltania.tsquare.imobile.poi.ParkingListView;
import com.eltania.tsquare.imobile.poi.WikiListView;
import com.eltania.tsquare.imobile.poi.WongnaiListView;
import com.eltania.tsquare.imobile.ui.SearchInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import java.util.Calendar;
import java.util.List;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;

@SuppressWarnings("deprecation")
public class Map extends SherlockFragmentActivity implements MapEventsReceiver{
	private TSMapView mMapView;
	private int mScrollPos = 0,
		   		mScrollLength = 0,
		   		mAdvertiseImageIndex = 0,
		   		mAdvertiseImageTotal,
		   		mAdvertiseTextIndex = 0,
		   		mAdvertiseTextTotal,
		   		mViewWidth;
	private WebView mWebView;
	private TextView mTVTimestamp;
	private TextView mAdvertiseText;
	private SearchInfoWindow mInfoBubble;
	private String mNotificationMessage, mTaxiID;
	private BroadcastReceiver mAlarmReceiver;
	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmIntent;
	private ProgressDialog mLoadingDialog;
	private SearchLocationAsync mSearchLocationAsync;
	private GetListTaxiAsync mGetListTaxiAsync;
	private UpdateAdvertiseImageTouchAsync mUpdateAdvertiseImageTouchAsync;
	
	private WongnaiListView wongnaiFragment;
	private WikiListView wikiFragment;
	private JunctionListView junctionFragment;
	private CCTVListView cctvFragment;
	private EstateListView estateFragment;
	private GasolineE85ListView gasolineE85Fragment;
	private GasolineLPGListView gasolineLPGFragment;
	private GasolineNGVListView gasolineNGVFragment;
	private ParkingListView parkingFragment;
	private EventListView eventFragment;
	private POIOption poioptionFragment;
	
	private Handler mTextAdsMovingHandler;
	
	// Moves the scrolling text advertise one step
	private Runnable moveTextTask = new Runnable() {
		@Override
		public void run() {
			moveTextAdvertise();
		}
	};

	/**
	 * Logs a tap on the ad with the given id. The result is not used.
	 */
	private class UpdateAdvertiseImageTouchAsync extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... args) {
			TSquareAPI.getInstance().updateAdvertiseImageTouchLog(args[0]);
			return null;
		}
	}
	
	public void showListLocation(List<Address> foundAddresses) {
		final List<Address> foundAddresses_L = foundAddresses;
		//Prepare dialog items
		String[] items = new String[foundAddresses_L.size()];

		int size = foundAddresses_L.size();
		if (size > 0) {
			for (int i=0; i<size; i++)
				items[i] = foundAddresses_L.get(i).getAddressLine(0) + ", " + foundAddresses_L.get(i).getAddressLine(1); 
			
			//Shows Locations Option
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.select_searched_location));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Address address = foundAddresses_L.get(item);
					GeoPoint addressPosition = new GeoPoint(address.getLatitude(), address.getLongitude());
					// Any open bubble is closed before the chosen location is described and the
					// map animates to it.
					if (mInfoBubble.isOpen())
						mInfoBubble.close();
					
					showLocationDescription(addressPosition);
					mMapView.getController().animateTo(addressPosition);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else
			makeToast(getResources().getString(R.string.cannot_find_searched_location), Toast.LENGTH_SHORT);
	}
	
	public void notification() {
		String notificationTitle = getResources().getString(R.string.app_name);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		Notification myNotification = new Notification(R.drawable.app_icon, notificationTitle, System.currentTimeMillis());
		
		PendingIntent pendingIntent = null;
		// A tap opens the existing Map if the app is running. Otherwise it starts from
		// SplashScreen. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking
		// a new one.
		if (TSUtility.getInstance().isRunning()) {
	        Intent myIntent = new Intent(this, Map.class);
	        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
		} else {
			Intent myIntent = new Intent(this, SplashScreen.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
		}
		
		TSUtility.getInstance().setNewMessage(true);
		myNotification.defaults |= Notification.DEFAULT_SOUND;
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.setLatestEventInfo(this, notificationTitle, mNotificationMessage, pendingIntent);
		// A fixed id of 1 makes each new message replace the previous notification.
		notificationManager.notify(1, myNotification);
	}
	
	/**
	 * Fetches the ad at mAdvertiseImageIndex, shows it in the WebView and makes a tap open its
	 * link.
	 */
	private class GetAdvertiseImageAsync extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... args) {
			return TSquareAPI.getInstance().getAdvertiseImage(mAdvertiseImageIndex);
		}
		
		@Override
		protected void onPostExecute(String[] pResult) {
			if (pResult != null) {
				mAdvertiseImageTotal = Integer.parseInt(pResult[0]);
				final String id = pResult[1];
				String url = pResult[2];
				final String link = pResult[3];
				final int promotion = Integer.parseInt(pResult[4]);
				String summary;
				// On tablets the image is centred at 70% width. Elsewhere it fills the view.
				if (TSUtility.getInstance().isTablet())
					summary = "<html><body style=\"margin: 0; padding: 0\"><center><img src=\"" +
							url + "\" height=\"100%\" width=\"70%\"/></center></body></html>";
				else
					summary = "<html><body style=\"margin: 0; padding: 0\"><img src=\"" +
							url + "\" height=\"100%\" width=\"100%\"/></body></html>";
				
				mWebView.loadDataWithBaseURL(null, summary, "text/html", null, null);
				mWebView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						switch (arg1.getAction()) {
							case MotionEvent.ACTION_UP:
								// Any unfinished touch-log request is cancelled before a new one
								// is started for this ad id.
								if (mUpdateAdvertiseImageTouchAsync != null) {
					            	mUpdateAdvertiseImageTouchAsync.cancel(true);
					            	mUpdateAdvertiseImageTouchAsync = null;
								}
								
								mUpdateAdvertiseImageTouchAsync = new UpdateAdvertiseImageTouchAsync();
								mUpdateAdvertiseImageTouchAsync.execute(id);
								
								// A promotion value of 1 opens the link inside the app. Any other
								// value hands it to an external viewer.
								if (promotion == 1) {
									Intent intent = new Intent(Map.this, PromotionWebViewActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtra("URL", link);
									startActivityForResult(intent, 1);
								} else {
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
									startActivity(browserIntent);
								}
								break;
						}
						// Returning false leaves the touch to the WebView as well.
						return false;
					}
				});
				// The index cycles through the count the server reports. With a total of 3 it goes
				// 0, 1, 2, 0. The count is refreshed on every result.
				mAdvertiseImageIndex++;
				if (mAdvertiseImageIndex >= mAdvertiseImageTotal)
					mAdvertiseImageIndex = 0;
			}
		}
	}
	
	/**
	 * Fetches the text ad at mAdvertiseTextIndex and restarts the scroll from position 0.
	 */
	private class GetAdvertiseTextAsync extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... args) {
			return TSquareAPI.getInstance().getAdvertiseText(mAdvertiseTextIndex);
		}
		
		@Override
		protected void onPostExecute(String[] pResult) {
			if (pResult != null) {
				mAdvertiseTextTotal = Integer.parseInt(pResult[0]);
				final String msg = pResult[2];
				setAdvertiseText(msg);
				// Padding of one view width on both sides lets the text start fully off-screen and
				// scroll fully out. The measured length includes that padding.
				mAdvertiseText.setPadding(mViewWidth, 0, mViewWidth, 0);
				// measure(0, 0) uses UNSPECIFIED specs, so the width is the text's natural width,
				// not clipped to the screen.
				mAdvertiseText.measure(0, 0);
				mScrollLength = mAdvertiseText.getMeasuredWidth();
				mScrollPos = 0;
				// Removing pending callbacks first keeps only one scrolling loop running when new
				// text arrives.
				mTextAdsMovingHandler.removeCallbacks(moveTextTask);
				mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
				// Same wrap rule as the image index, using the text total.
				mAdvertiseTextIndex++;
				if (mAdvertiseTextIndex >= mAdvertiseTextTotal)
					mAdvertiseTextIndex = 0;
			}
		}
	}
	
	private class GetListTaxiAsync extends AsyncTask<String, Void, List<String>> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        mLoadingDialog = ProgressDialog.show(Map.this, getResources().getString(R.string.infodialog_title), getResources().getString(R.string.taxi_checking_text), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface pd) {
					// Cancelling the dialog cancels the task held in the field. onPostExecute is
					// then skipped.
					mGetListTaxiAsync.cancel(true);
				}
			});
	    }
		
		@Override
		protected List<String> doInBackground(String... args) {
			return TSquareAPI.getInstance().getListTaxi(mTaxiID);
		}
		
		@Override
		protected void onPostExecute(List<String> pResult) {
			// The dialog is dismissed before either the list or the failure toast is shown.
			mLoadingDialog.dismiss();
			if (pResult != null) {
				String[] items = new String[pResult.size()];
				int size = pResult.size();
				for (int i=0; i<size; i++)
					items[i] = pResult.get(i); 
				
				showListTaxi(items);
			} else
				makeToast(getResources().getString(R.string.cannot_find_searched_taxi), Toast.LENGTH_LONG);
		}
	}
	
	private class GetTimestampAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pArgs) {
			String mResponseText = "-";
			try {
				// This keeps characters 11 to 15 of the server timestamp, five characters in
				// total. On any failure, including a response shorter than 16 characters, the task
				// is cancelled. onPostExecute then does not run, and the "-" default is never
				// shown.
				mResponseText = TSquareAPI.getInstance().getTimestamp().substring(11, 16);
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
	    	}
			return mResponseText;
		}
		
		@Override
		protected void onPostExecute(String pResult) {
			mTVTimestamp.setTextSize(15);
			mTVTimestamp.setText(pResult);
			// An expired ID status overrides the time with the offline text.
			if (TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()) {
				mTVTimestamp.setTextSize(15);
				mTVTimestamp.setText(Html.fromHtml(getResources().getString(R.string.timestamp_offline_text)));
			}
		}
	}
	
	private class SearchLocationAsync extends AsyncTask<String, Void, List<Address>> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        mLoadingDialog = ProgressDialog.show(Map.this, getResources().getString(R.string.infodialog_title), getResources().getString(R.string.location_checking_text), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface pd) {
					mSearchLocationAsync.cancel(true);
				}
			});
	    }
		
		@Override
		protected List<Address> doInBackground(String... pArgs) {
			return TSUtility.getInstance().getSearchLocation(pArgs[0]);
		}
		
		@Override
		protected void onPostExecute(List<Address> lResult) {
			mLoadingDialog.dismiss();
	        if (lResult != null)
	            showListLocation(lResult);
            else
            	makeToast(getResources().getString(R.string.search_location_problem), Toast.LENGTH_SHORT);
		}
	}
	
	class ScrollingPagerAdapter extends  FragmentPagerAdapter {
		/**
		 * This must equal the number of cases in getItem (0 to 10). Any position outside them gets
		 * a null fragment.
		 */
		private int mLength = 11;
		public ScrollingPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			// Each call clears the field and returns whatever the setup call leaves in it.
			case 0:
				if (wongnaiFragment != null)
					wongnaiFragment = null;
				setupWongnaiListView();
				fragment = wongnaiFragment;
				break;
			case 1:
				if (wikiFragment != null)
					wikiFragment = null;
				setupWikiListView();
				fragment = wikiFragment;
				break;
			case 2:
				if (junctionFragment != null)
					junctionFragment = null;
				setupJunctionListView();
				fragment = junctionFragment;
				break;
			case 3:
				if (cctvFragment != null)
					cctvFragment = null;
				setupCCTVListView();
				fragment = cctvFragment;
				break;
			case 4:
				if (estateFragment != null)
					estateFragment = null;
				setupEstateListView();
				fragment = estateFragment;
				break;
			case 5:
				if (gasolineE85Fragment != null)
					gasolineE85Fragment = null;
				setupGasolineE85ListView();
				fragment = gasolineE85Fragment;
				break;
			case 6:
				if (gasolineLPGFragment != null)
					gasolineLPGFragment = null;
				setupGasolineLPGListView();
				fragment = gasolineLPGFragment;
				break;
			case 7:
				if (gasolineNGVFragment != null)
					gasolineNGVFragment = null;
				setupGasolineNGVListView();
				fragment = gasolineNGVFragment;
				break;
			case 8:
				if (parkingFragment != null)
					parkingFragment = null;
				setupParkingListView();
				fragment = parkingFragment;
				break;
			case 9:
				if (eventFragment != null)
					eventFragment = null;
				setupEventListView();
				fragment = eventFragment;
				break;
			case 10:
				if (poioptionFragment != null)
					poioptionFragment = null;
				setupPOIOptionListView();
				fragment = poioptionFragment;
				break;
			}
		
			return fragment;
		}
		
		@Override
		public int getCount() {
			return mLength;
		}
	}
	
	/*
	 * AlarmManager - used to check map display mode
	 */
	private void registerMapModeAlarmReceiver() {
		mAlarmReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// Hours 7 through 18 count as day. At 19:00 the map is already treated as night.
				// The next alarm is aimed at the opposite boundary.
				if (hour >= 7 && hour < 19) {
					mapChangeMode(false);
					addMapModeReceiver(false);
				} else {
					mapChangeMode(true);
					addMapModeReceiver(true);
				}
			}
		};
		// This action string must match the one used in addMapModeReceiver, or the alarm never
		// reaches this receiver.
		registerReceiver(mAlarmReceiver, new IntentFilter("com.eltania.tsquare.imobile.ALARM_PROVIDER_INTENT"));
	}
	
	public void addMapModeReceiver(boolean atNight) {
		Intent AlarmIntent = new Intent("com.eltania.tsquare.imobile.ALARM_PROVIDER_INTENT");
		
		// Any earlier pending broadcast is cancelled first, so only one mode alarm is outstanding
		// at a time.
		if (mAlarmIntent != null) {
			mAlarmIntent.cancel();
			mAlarmIntent = null;
		}
		 
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mAlarmIntent = PendingIntent.getBroadcast(this, 0, AlarmIntent, 0);
		
		 Calendar curCalendar = Calendar.getInstance();
		 Calendar alarmCalendar = Calendar.getInstance();
		 
		 // AlarmManager starts 7.00AM or 7.00PM
		 curCalendar.set(Calendar.SECOND, 0); curCalendar.set(Calendar.MILLISECOND, 0);
		 alarmCalendar.set(Calendar.SECOND, 0); alarmCalendar.set(Calendar.MILLISECOND, 0);
		 
		 if (atNight) {
			 alarmCalendar.set(Calendar.HOUR_OF_DAY, 7);
			 alarmCalendar.set(Calendar.MINUTE, 0);
		 } else {
			 alarmCalendar.set(Calendar.HOUR_OF_DAY, 19);
			 alarmCalendar.set(Calendar.MINUTE, 0);
		 }
		 
		 // If the target time is now or already past, the alarm moves to the next day. At 22:30
		 // with atNight true, 07:00 today has passed, so it fires at 07:00 tomorrow. At 08:00 with
		 // atNight false, it fires at 19:00 today.
		 if (alarmCalendar.getTimeInMillis() <= curCalendar.getTimeInMillis()) {
			 alarmCalendar.add(Calendar.HOUR, 24);
		}
		 
		// set() fires once. The receiver calls addMapModeReceiver again on each broadcast, which
		// keeps the day/night switches chained.
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), mAlarmIntent);
	}
	
	private class GeocodingTask extends AsyncTask<Object, Void, List<Address>> {
		ExtendedOverlayItem marker;
		
		protected List<Address> doInBackground(Object... params) {
			 // The marker is kept in a field so onPostExecute can fill it on the UI thread.
			 marker = (ExtendedOverlayItem)params[0];
			 return getAddress(marker.getPoint());
		}
		
		protected void onPostExecute(List<Address> addresses) {
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				marker.setTitle(address.getAddressLine(0).toString());
				StringBuilder sb = new StringBuilder();
				final int n = address.getMaxAddressLineIndex();
				for (int i=1; i<=n; i++) {
					if (i != 1)
						sb.append(", ");
					sb.append(address.getAddressLine(i));
				}
				String theAddress = new String(sb.toString());
				marker.setDescription(theAddress);
			} else
				marker.setTitle("No info");
			mInfoBubble.onOpen(marker);
		}
	}
}
