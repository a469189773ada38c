package com.eltania.tsquare.imobile.map;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.SubMenu;
import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.slidingmenu.lib.SlidingMenu;
import com.eltania.tsquare.imobile.R;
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
import com.eltania.tsquare.imobile.ui.CCTVInfoWindow;
import com.eltania.tsquare.imobile.ui.MarqueeViewSingle;
import com.eltania.tsquare.imobile.ui.POIInfoWindow;
import com.eltania.tsquare.imobile.ui.SearchInfoWindow;
import com.eltania.tsquare.imobile.ui.SlidingListFragment;
import com.eltania.tsquare.imobile.ui.WikiInfoWindow;
import com.eltania.tsquare.imobile.ui.WongnaiInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import java.util.Calendar;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class Map extends SherlockFragmentActivity implements MapEventsReceiver {

	private WebView mWebView;
	private ResourceProxy mResourceProxy;

	private TSMapView mMapView;
	private IMapController mMapController;
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> mMarkerOverlays;
	private MyLocationNewOverlay mMyLocationOverlay;
	private PathOverlay mPath;
	private EstateAreaOverlay mEstateAreaOverlay;
	private TilesOverlay mMapLabelOverlay;
	private TilesOverlay mTrafficTilesOverlay;

	private MapLabelProvider mMapLabelProvider;
	private TrafficTileProvider mTrafficTileProvider;

	private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEstateOverlay,
			mPOIParkingOverlay, mPOIEventOverlay, mPOICCTVOverlay,
			mPOIWikiOverlay, mPOIWongnaiOverlay, mPOIGasolineLPGOverlay,
			mPOIGasolineNGVOverlay, mPOIGasolineE85Overlay, mPOIJunctionOverlay;

	// POI items
	private ExtendedOverlayItem[] sGasolineLPGItem, sGasolineNGVItem,
			sGasolineE85Item, sJunctionItem, sEstateItem, sParkingItem,
			sEventItem, sCCTVItem, sWikiItem, sWongnaiItem;

	// POI list fragments
	private EstateListView estateFragment;
	private ParkingListView parkingFragment;
	private EventListView eventFragment;
	private CCTVListView cctvFragment;
	private WikiListView wikiFragment;
	private WongnaiListView wongnaiFragment;
	private GasolineLPGListView gasolineLPGFragment;
	private GasolineNGVListView gasolineNGVFragment;
	private GasolineE85ListView gasolineE85Fragment;
	private JunctionListView junctionFragment;
	private POIOption poioptionFragment;

	private TaxiLocationOverlay mTaxiLocationOverlay;
	private GeoPoint mTaxiLocation;
	private String mTaxiID;

	private Button mMapZoomIn, mMapZoomOut;
	private Button mIVProblem;
	private Button mIVMyLocation;
	private Button mIVTaxiLocation;
	private Button mRefreshButton;
	private Button mRefreshPOI;
	private ToggleButton mRefreshToggle;
	private ImageButton mSearchButton;
	private TextView mExpTextView;
	private TextView mAdvertiseText;
	private TextView mTVTaxi;
	private TextView mTVTimestamp;
	private View mTaxiArea;
	private View mSearchArea;

	private SearchInfoWindow mInfoBubble;
	private POIInfoWindow mEstateInfoBubble, mParkingInfoBubble,
			mEventInfoBubble, mGasolineLPGInfoBubble, mGasolineNGVInfoBubble,
			mGasolineE85InfoBubble, mJunctionInfoBubble;
	private WongnaiInfoWindow mWongnaiInfoBubble;
	private WikiInfoWindow mWikiInfoBubble;
	private CCTVInfoWindow mCCTVInfoBubble;

	private Handler mImgFadeOutHandler;
	private Handler mRaderHandler;
	private Handler mTrafficUpdateHandler;
	private Handler mAdvertiseImageUpdateHandler;
	private Handler mAdvertiseTextUpdateHandler;
	private Handler mTaxiUpdateHandler;
	private Handler mTextAdsMovingHandler;
	private Handler mCursorHandler;
	private GetListTaxiAsync mGetListTaxiAsync;
	private TaxiDataAsync mTaxiDataAsync;
	private GetTimestampAsync mGetTimeAsync;
	private GetAdvertiseImageAsync mGetAdvertiseImageAsync;
	private UpdateAdvertiseImageTouchAsync mUpdateAdvertiseImageTouchAsync;
	private GetAdvertiseTextAsync mGetAdvertiseTextAsync;
	private SearchLocationAsync mSearchLocationAsync;

	private AlarmManager mAlarmManager;
	private PendingIntent mAlarmIntent;
	private BroadcastReceiver mAlarmReceiver;
	private BroadcastReceiver mNetworkIntentReceiver;
	private BroadcastReceiver mGCMMessageReceiver;
	private BroadcastReceiver mGPSOffReceiver;

	private SlidingMenu mSlidingmenu;
	private SlidingListFragment mSlidingListFragment;
	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private ScrollingTabsView mScrollingTabs;
	private TabsAdapter mScrollingTabsAdapter;

	private RelativeLayout taxiIDIcon;
	private EditText destinationEdit;

	/**
	 * A zero-sized box at 0,0, used until a real extent is assigned.
	 */
	private BoundingBoxE6 pointInfoBBox = new BoundingBoxE6(0, 0, 0, 0);
	private BoundingBoxE6 searchInfoBBox = new BoundingBoxE6(0, 0, 0, 0);

	private int mCurrentOrientation;

	private boolean isTaxiShowing = false;
	private boolean isTrafficShowing = false;
	private int mTaxiTrackingCount = 0;
	private long mBackPress;
	private int mScrollPos = 0;
	private int mScrollLength = 0;
	private int mAdvertiseImageIndex = 0;
	private int mAdvertiseTextIndex = 0;
	private int mViewWidth;
	private int mViewHeight;

	private boolean mFirstOpen = true;
	private int mAdvertiseImageTotal;
	private int mAdvertiseTextTotal;

	private ProgressDialog mLoadingDialog;
	private String mNotificationMessage;
	private String mExpireDate;
	private String mTelephoneRequest;

	// Package Resource
	private ImageView mPackageImageView;

	/**
	 * Request code for the contact picker result.
	 */
	private static final int REQUEST_CONTACTPICKER = 0;

	/**
	 * The menu IDs only need to be distinct. MENU_BUY is 3 even though it is declared last.
	 */
	private static final int MENU_ABOUT = 1;
	private static final int MENU_TIME = 2;
	private static final int MENU_SEARCH = 4;
	private static final int MENU_TAXI = 5;
	private static final int MENU_SETTING = 6;
	private static final int MENU_BUY = 3;

	private int mUsageStatus;
	private userMode mUserMode;

	private MapsforgeOSMTileSource mapForgeTileSource;
	private MapsforgeOSMTileSource mapForgeTileSourceName;

	SubMenu mSubMenu;

	/**
	 * Each run moves the text advertisement once; repeating is left to whoever posts this.
	 */
	private Runnable moveTextTask = new Runnable() {
		@Override
		public void run() {
			moveTextAdvertise();
		}
	};

	@SuppressLint("NewApi")
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// The three language keys only switch the label map and language when the toggled key
			// becomes true. The overlay, POI and pager refresh runs on both true and false.
			if (key.equals("language_thai")) {
				if (prefs.getBoolean(key, false)) {
					setMapLabelProvider("tsthaimap_th.map");
					TSUtility.getInstance().setLanguage("th");
				}

				fixOverlayOrder();
				mMapView.invalidate();
				refreshPOI();
				MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
				tv.setText1(getResources().getString(R.string.gps_enable_warning));
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("language_japan")) {
				if (prefs.getBoolean(key, false)) {
					// Japanese uses the same label file as English, but a different language code.
					setMapLabelProvider("tsthaimap_en.map");
					TSUtility.getInstance().setLanguage("jp");
				}

				fixOverlayOrder();
				mMapView.invalidate();
				refreshPOI();
				MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
				tv.setText1(getResources().getString(R.string.gps_enable_warning));
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("language_english")) {
				if (prefs.getBoolean(key, false)) {
					setMapLabelProvider("tsthaimap_en.map");
					TSUtility.getInstance().setLanguage("en");
				}

				fixOverlayOrder();
				mMapView.invalidate();
				refreshPOI();
				MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
				tv.setText1(getResources().getString(R.string.gps_enable_warning));
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("map_day")) {
				if (prefs.getBoolean(key, false)) {
					mapChangeMode(false);
					// A fixed day or night mode cancels the PendingIntent, so an alarm scheduled
					// by auto mode can no longer switch the map back.
					if (mAlarmIntent != null) {
						mAlarmIntent.cancel();
						mAlarmIntent = null;
					}
					MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
					// Opaque ARGB colour for the marquee on the day map. The night branch uses
					// opaque white.
					tv.setColor(0xFF26ACE2);
				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();
			} else if (key.equals("map_night")) {
				if (prefs.getBoolean(key, false)) {
					mapChangeMode(true);
					if (mAlarmIntent != null) {
						mAlarmIntent.cancel();
						mAlarmIntent = null;
					}
					MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
					tv.setColor(0xFFFFffff);
				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("map_auto")) {
				if (prefs.getBoolean(key, false)) {
					Calendar c = Calendar.getInstance();
					int hours = c.get(Calendar.HOUR_OF_DAY);
					// Day mode from 07:00 until 19:00, night mode otherwise
					if (hours >= 7 && hours < 19) {
						mapChangeMode(false);
						// The receiver is given the same flag as the mode just applied, so it
						// starts from the current mode.
						addMapModeReceiver(false);
						MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
						tv.setColor(0xFF26ACE2);
					} else {
						mapChangeMode(true);
						addMapModeReceiver(true);
						MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
						tv.setColor(0xFFFFffff);
					}

				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();
			}
			// This runs for every preference key, including keys that match none of the branches
			// above.
			TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), Map.this);
			// From API 11 the menu is rebuilt with the new locale. Older devices instead retitle
			// mSubMenu items by position. That needs mSubMenu to be built already, with at least
			// five items in the order buy, search, taxi, setting, about.
			if (Build.VERSION.SDK_INT >= 11) invalidateOptionsMenu();
			else{
				mSubMenu.getItem(0).setTitle(getResources().getString(R.string.buy_menu_option));
				mSubMenu.getItem(1).setTitle(getResources().getString(R.string.search_menu_option));
				mSubMenu.getItem(2).setTitle(getResources().getString(R.string.taxi_menu_option));
				mSubMenu.getItem(3).setTitle(getResources().getString(R.string.setting_menu_option));
				mSubMenu.getItem(4).setTitle(getResources().getString(R.string.about_menu_option));
			}
		}
	};

	/**
	 * Hides the zoom buttons when run, presumably posted with a delay after they are shown.
	 */
	private Runnable disLaunchTask = new Runnable() {
		@Override
		public void run() {
			mMapZoomIn.setVisibility(View.GONE);
			mMapZoomOut.setVisibility(View.GONE);
		}
	};

	/**
	 * Stops the location overlay's sweep animation.
	 */
	private Runnable disRadarTask = new Runnable() {
		@Override
		public void run() {
			mMyLocationOverlay.stopSweep();
		}
	};
	/**
	 * Refreshes the expiry time display and the traffic tiles, then redraws the map.
	 */
	private Runnable updateTrafficTask = new Runnable() {
		@Override
		public void run() {
			setTime(mExpireDate);
			updateTrafficTile();
			mMapView.invalidate();
		}
	};

	/**
	 * On any exception the task cancels itself, so AsyncTask calls onCancelled instead of
	 * onPostExecute. The "-" fallback is therefore never displayed, and the timestamp view keeps
	 * its previous text.
	 */
	private class GetTimestampAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			String mResponseText = "-";
			try {
				// Keeps the five characters at indexes 11 to 15 of the response. A response
				// shorter than 16 characters throws here and takes the cancel path.
				mResponseText = TSquareAPI.getInstance().getTimestamp()
						.substring(11, 16);
			} catch (Exception e) {
				e.printStackTrace();
				cancel(true);
			}
			return mResponseText;
		}

		@Override
		protected void onPostExecute(String pResult) {			
			// The text size is reset before each update, so both the time and the offline text use
			// size 15 (sp).
			mTVTimestamp.setTextSize(15); 
			mTVTimestamp.setText(pResult);
			
			// An expired ID replaces the time with the offline text. Html.fromHtml lets that
			// string resource carry markup.
			if (TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()) {	
				mTVTimestamp.setTextSize(15); 
				mTVTimestamp.setText(Html
						.fromHtml(getResources().getString(
								R.string.timestamp_offline_text)));
			}  
		}
	}

	/**
	 * Moves the tracked taxi and redraws the map so the new position appears.
	 */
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

	private class UpdateAdvertiseImageTouchAsync extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... pAdsID) {
			// Expects exactly one ad ID in the arguments. Nothing is returned, so the caller gets
			// no confirmation.
			TSquareAPI.getInstance().updateAdvertiseImageTouchLog(pAdsID[0]);
			return null;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView has to come before initActivity and the setup calls, or their
		// findViewById lookups find nothing.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		initActivity();

		setupActionBar();
		setupMapView();
		setupPOI();
		setupSlidingMenu();
		setupSlidingDrawer();
		setupViewPager();
		setupPOIListView();
		setupEstateArea();
		setTrafficTileProvider();
		setupTaxi();
		setupAdvertise();
		// Runs after every overlay-adding setup step, so the final stacking covers all of them.
		fixOverlayOrder();
		showAdsBasedOnPrefs();

		// Receivers are registered only after the views and overlays they may touch exist.
		registerNetworkConnectionReceiver();
		registerNewMessageReceiver();
		registerSMSResponseReceiver();
		registerGPSOnOffStatusReceiver();
		registerMapModeAlarmReceiver();

		// Must follow setupMapView, because it uses mMapView.
		setHardwareAccelerationOff();
		checkToShowTutorial();
	}

	/**
	 * The handler given here replaces any previous one.
	 */
	public void setDirectionHandler(Handler dHandler) {
		mCursorHandler = dHandler;
	}

	@SuppressLint("NewApi")
	private void setHardwareAccelerationOff() {
		// setLayerType exists only from API 11. Older devices skip it, which is why NewApi is
		// suppressed.
		if (Build.VERSION.SDK_INT >= 11) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void checkToShowTutorial() {
		if (!TSUtility.getInstance().getDisablePopupTutorial()) {
			// Shown on every start until the tutorial popup is disabled in TSUtility.
			AlertDialog alert = DialogAciton(dialogActionState.SHOW_TUTORIAL);
			alert.show();
		}
	}

	public TSMapView getMapView() {
		return mMapView;
	}

	enum userMode {
		NORMAL, VIEWEE, VIEWER
	}

	enum dialogActionState {
		SHOW_TUTORIAL, EXPIRE_WARNING, SHOW_NOTIFICATION_MESSAGE, ENABLE_GPS_ALERT, AUTO_REFRESH_TRAFFIC, SHOW_TAXI, CANCEL_SHOW_TAXI, PASSENGER_ARRIVALS, MONITOR_TIMEOUT, DISTANCE_LIMIT, GPS_OFFLINE, SHARE_LOCATION_SMS, REQUEST_SHARE, SHARE_CONFIRM, MEMORY_CLEAR, EXIT
	}

}
