/*
 * Runs the main map screen: an osmdroid map with offline Mapsforge base and label tiles, optional
 * traffic tiles, POI marker layers, taxi tracking and rotating advertisements. onCreate builds
 * views, overlays, fragments and receivers in a fixed order, and fixOverlayOrder rebuilds the
 * overlay stack whenever a layer is replaced or toggled. Periodic work runs as Runnables that
 * re-post themselves on per-feature Handlers, and each cycle starts an AsyncTask that calls
 * TSquareAPI and updates views in onPostExecute. POI list fragments report data, item taps and
 * status changes back through Handlers created here, which index the marker arrays by list
 * position. onStop removes pending callbacks, and onDestroy cancels tasks, detaches tile providers
 * and unregisters receivers.
 */
package com.eltania.tsquare.imobile.map;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.eltania.tsquare.imobile.About;
import com.eltania.tsquare.imobile.PromotionWebViewActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Registration;
import com.eltania.tsquare.imobile.Setting;
import com.eltania.tsquare.imobile.SplashScreen;
import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.poi.CCTV;
import com.eltania.tsquare.imobile.poi.CCTVListView;
import com.eltania.tsquare.imobile.poi.EstateListView;
import com.eltania.tsquare.imobile.poi.Event;
import com.eltania.tsquare.imobile.poi.EventListView;
import com.eltania.tsquare.imobile.poi.Gasoline;
import com.eltania.tsquare.imobile.poi.GasolineE85ListView;
import com.eltania.tsquare.imobile.poi.GasolineLPGListView;
import com.eltania.tsquare.imobile.poi.GasolineNGVListView;
import com.eltania.tsquare.imobile.poi.Junction;
import com.eltania.tsquare.imobile.poi.JunctionListView;
import com.eltania.tsquare.imobile.poi.POIOption;
import com.eltania.tsquare.imobile.poi.Parking;
import com.eltania.tsquare.imobile.poi.ParkingListView;
import com.eltania.tsquare.imobile.poi.WikiListView;
import com.eltania.tsquare.imobile.poi.Wongnai;
import com.eltania.tsquare.imobile.poi.WongnaiListView;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.ui.CCTVInfoWindow;
import com.eltania.tsquare.imobile.ui.MarqueeViewSingle;
import com.eltania.tsquare.imobile.ui.POIInfoWindow;
import com.eltania.tsquare.imobile.ui.ScrollingTabsAdapter;
import com.eltania.tsquare.imobile.ui.SearchInfoWindow;
import com.eltania.tsquare.imobile.ui.SlidingListFragment;
import com.eltania.tsquare.imobile.ui.WikiInfoWindow;
import com.eltania.tsquare.imobile.ui.WongnaiInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen: the activity hosting the map, the sliding POI panel, the search and taxi action
 * views and the scrolling text ads.
 *
 * It hosts traffic tiles, taxi tracking, POI lists, advertisement overlays and the
 * expiry countdown, each driven by its own Handler and AsyncTask.
 *
 * It also shows notification messages, taxi tracking prompts and taxi sharing by SMS,
 * all through DialogAciton.
 *
 * Each POI category has a list fragment, a marker overlay, an item array and
 * an info bubble. The list fragments report back through Handlers created here, and the POI option
 * fragment switches categories on and off through its own Handler.
 *
 * It owns the map view, its stacked overlays and one marker array per POI
 * category. It also receives map events through MapEventsReceiver.
 */
@SuppressWarnings("deprecation")
public class Map extends SherlockFragmentActivity implements MapEventsReceiver {

	//Advertisement Webview Overlay
	private WebView mWebView;
	/**
	 * Created in setupMapView and shared by the location overlay and every POI marker overlay
	 * built there.
	 */
	private ResourceProxy mResourceProxy;

	/**
	 * Found in setupMapView. Almost every later setup step reads it, so setupMapView must run
	 * before the list fragments, taxi and traffic setup in onCreate.
	 */
	private TSMapView mMapView;
	private IMapController mMapController;
	/**
	 * putMarkerItem with four arguments removes the previous item from this overlay before adding
	 * the new one, so at most one item per caller-held reference stays on it.
	 */
	private ItemizedOverlayWithBubble<ExtendedOverlayItem> mMarkerOverlays;
	/**
	 * Supplies getMyLocation for finding and tracking taxis. Its startSweep and stopSweep run the
	 * radar effect that disRadarTask ends 3 s after a search.
	 */
	private RadarLocationOverlay mMyLocationOverlay;
	/**
	 * Blue trail of the tracked taxi. Each successful TaxiDataAsync poll appends the newest taxi
	 * point, and hideTaxi clears it.
	 */
	private PathOverlay mPath;
	/**
	 * Filled by setupPOIEstateOverlay with every estate's boundary points, grouped by estate name.
	 * It is cleared when the estate category is switched off in the option page.
	 */
	private EstateAreaOverlay mEstateAreaOverlay;
	/**
	 * Replaced on each setMapLabelProvider call. The new instance is only put on the map by the
	 * next fixOverlayOrder, which stacks it just above the traffic layer.
	 */
	private TilesOverlay mMapLabelOverlay;
	/**
	 * Sits at the bottom of the overlay stack, and only while isTrafficShowing is true and the
	 * package is not expired.
	 */
	private TilesOverlay mTrafficTilesOverlay;

	/**
	 * Recreated by setMapLabelProvider. The old provider is detached first, so only one label
	 * provider holds a tile cache at a time.
	 */
	private MapLabelProvider mMapLabelProvider;
	/**
	 * Created once in setTrafficTileProvider. Its data connection is switched on and off to
	 * control when traffic tiles are downloaded.
	 */
	private TrafficTileProvider mTrafficTileProvider;

	// markers layer
	private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEstateOverlay,
			mPOIParkingOverlay, mPOIEventOverlay, mPOICCTVOverlay,
			mPOIWikiOverlay, mPOIWongnaiOverlay, mPOIGasolineLPGOverlay,
			mPOIGasolineNGVOverlay, mPOIGasolineE85Overlay, mPOIJunctionOverlay;

	// POI items
	// marker items, indexed by list position - 1
	private ExtendedOverlayItem[] sGasolineLPGItem, sGasolineNGVItem,
			sGasolineE85Item, sJunctionItem, sEstateItem, sParkingItem,
			sEventItem, sCCTVItem, sWikiItem, sWongnaiItem;

	// POI list fragments
	//POI ListView
	private EstateListView estateFragment;
	/**
	 * Each list fragment field is reassigned whenever ScrollingPagerAdapter.getItem builds a page,
	 * so it always holds the instance most recently created for that category.
	 */
	private ParkingListView parkingFragment;
	private EventListView eventFragment;
	private CCTVListView cctvFragment;
	private WikiListView wikiFragment;
	private WongnaiListView wongnaiFragment;
	private GasolineLPGListView gasolineLPGFragment;
	private GasolineNGVListView gasolineNGVFragment;
	private GasolineE85ListView gasolineE85Fragment;
	private JunctionListView junctionFragment;
	/**
	 * Created only when the pager builds page 10, so it stays null until then. Every handler
	 * checks it for null before calling updateStatus.
	 */
	private POIOption poioptionFragment;

	/**
	 * Draws the tracked taxi. Its follow status decides whether polls re-centre the map, and
	 * dispatchTouchEvent turns following off when the user drags.
	 */
	private TaxiLocationOverlay mTaxiLocationOverlay;
	/**
	 * Stays null until the first findTaxiTask result arrives. Each later result replaces it with a
	 * new overlay, and fixOverlayOrder adds it only when non-null.
	 */
	private ItemizedIconOverlay<OverlayItem> mNearTaxiOverlay;
	/**
	 * Written by TaxiDataAsync.doInBackground on a worker thread and read in its onPostExecute on
	 * the main thread. hideTaxi resets it to null, which disables the taxi location button.
	 */
	private GeoPoint mTaxiLocation;
	// For showing taxi on the map
	private String mTaxiID;

	/**
	 * Hidden until a touch. dispatchTouchEvent shows them on touch down and hides them 3 s after
	 * touch up.
	 */
	private Button mMapZoomIn, mMapZoomOut;
	/**
	 * Made visible by the network receiver when neither Wi-Fi nor mobile data is connected.
	 * Tapping it repeats the network warning.
	 */
	private Button mIVProblem;
	/**
	 * Switches following from the taxi to the user's location, provided a location provider is
	 * enabled and a last known fix exists.
	 */
	private Button mIVMyLocation;
	/**
	 * Visible only while a taxi is shown. It re-centres on the last known taxi position and
	 * follows it.
	 */
	private Button mIVTaxiLocation;
	/**
	 * Manual traffic refresh in the action bar. It is hidden while auto-refresh is on, because
	 * updateTrafficTile then reschedules itself.
	 */
	private Button mRefreshButton;
	/**
	 * Visible only while at least one POI category is enabled, as decided by getStatusAllPOI after
	 * each status change.
	 */
	private Button mRefreshPOI; // refresh POI button
	/**
	 * Its checked state mirrors TSUtility's persisted traffic refresh mode. onResume copies the
	 * stored mode into it.
	 */
	private ToggleButton mRefreshToggle;
	/**
	 * Search button inside the collapsible search action view. It starts the same
	 * SearchLocationAsync that Enter in the text field starts.
	 */
	private ImageButton mSearchButton;
	//Expire Count Down Overlay
	private TextView mExpTextView;
	//Advertisement Text Overlay
	private TextView mAdvertiseText;
	/**
	 * Shows the tracked taxi ID, or the loading or offline text. Tapping it always offers the
	 * cancel-tracking dialog.
	 */
	private TextView mTVTaxi;
	//TimeStamp Overlay
	private TextView mTVTimestamp;
	/**
	 * Inflated on the first taxi menu selection. Selecting search or taxi again swaps which of the
	 * two action views is visible.
	 */
	private View mTaxiArea;
	/**
	 * Inflated on the first search menu selection and kept for the activity's life. Later
	 * selections only change its visibility.
	 */
	private View mSearchArea;

	// bubbles
	private SearchInfoWindow mInfoBubble;
	/**
	 * One bubble per generic POI category. Each is handed to that category's overlay in
	 * setupMapView and closed by singleTapUpHelper.
	 */
	private POIInfoWindow mEstateInfoBubble, mParkingInfoBubble,
			mEventInfoBubble, mGasolineLPGInfoBubble, mGasolineNGVInfoBubble,
			mGasolineE85InfoBubble, mJunctionInfoBubble;
	/**
	 * Bubble layout with rating fields, fed by the POI related objects that setupPOIWongnaiOverlay
	 * attaches.
	 */
	private WongnaiInfoWindow mWongnaiInfoBubble;
	/**
	 * Bubble for Wiki markers, opened from a list tap or a marker tap.
	 */
	private WikiInfoWindow mWikiInfoBubble;
	/**
	 * Its direction handler, set in setupMapView, pauses or resumes traffic tile downloads on
	 * messages from the bubble.
	 */
	private CCTVInfoWindow mCCTVInfoBubble; // POI (cctv)

	/**
	 * Created in setupMapView. dispatchTouchEvent posts and removes disLaunchTask on it to time
	 * the zoom button fade.
	 */
	private Handler mImgFadeOutHandler;
	/**
	 * Created in setupTaxi. It stops the radar sweep 3000 ms after a nearby-taxi search starts.
	 */
	private Handler mRaderHandler;
	/**
	 * Created in setTrafficTileProvider. It carries updateTrafficTask, which updateTrafficTile
	 * re-posts every 3 minutes in auto mode.
	 */
	private Handler mTrafficUpdateHandler;
	/**
	 * Created in setupAdvertise. It carries the 15 s image rotation loop.
	 */
	private Handler mAdvertiseImageUpdateHandler;
	/**
	 * Created in setupAdvertise. It carries the 2 minute text advertisement fetch loop.
	 */
	private Handler mAdvertiseTextUpdateHandler;
	/**
	 * Created in setupTaxi. It carries the 15 s taxi polling loop started by showTaxi.
	 */
	private Handler mTaxiUpdateHandler;
	/**
	 * Steps the text advertisement scroll every 10 ms through moveTextTask.
	 */
	private Handler mTextAdsMovingHandler;
	// For control system
	private Handler mCursorHandler;
	/*--------------------------------------------------------- AsyncTask -------------------------------------------------------*/
	private GetListTaxiAsync mGetListTaxiAsync;
	/**
	 * Replaced on every poll and on every new tracking start. Cancel-tracking and onDestroy cancel
	 * whichever instance is current.
	 */
	private TaxiDataAsync mTaxiDataAsync;
	/**
	 * updateTrafficTile cancels the previous instance before starting a new one, so only the
	 * latest timestamp request can write the label.
	 */
	private GetTimestampAsync mGetTimeAsync;
	/**
	 * Cancelled and replaced on each rotation step, so a slow response cannot overwrite a newer
	 * image.
	 */
	private GetAdvertiseImageAsync mGetAdvertiseImageAsync;
	/**
	 * Holds the latest touch-log request. A new touch cancels a pending one.
	 */
	private UpdateAdvertiseImageTouchAsync mUpdateAdvertiseImageTouchAsync;
	/**
	 * Cancelled and replaced on each text refresh and by hideAdvertiseText.
	 */
	private GetAdvertiseTextAsync mGetAdvertiseTextAsync;
	/**
	 * The Enter key and the search button both cancel this before starting a new search, so only
	 * the latest query shows results.
	 */
	private SearchLocationAsync mSearchLocationAsync;

	/**
	 * Obtained in addMapModeReceiver to schedule the next day/night switch.
	 */
	private AlarmManager mAlarmManager;
	/**
	 * The one pending day/night switch broadcast. It is null when none is scheduled: onPause and
	 * the fixed day or night settings cancel it, and onResume reschedules it in auto mode.
	 */
	private PendingIntent mAlarmIntent;
	/**
	 * Receives the scheduled day/night broadcast. It is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mAlarmReceiver;
	/**
	 * Updates the network problem button on every connectivity change.
	 */
	private BroadcastReceiver mNetworkIntentReceiver;
	/**
	 * Registered with LocalBroadcastManager for the "imobile-msg" action. Its extra "msg" becomes
	 * the notification and dialog text.
	 */
	private BroadcastReceiver mGCMMessageReceiver;
	/**
	 * Shows or hides the GPS warning marquee on the app's GPS provider broadcast.
	 */
	private BroadcastReceiver mGPSOffReceiver;

	/**
	 * Left menu attached to the window. The home button and the tutorial's OK button toggle it.
	 */
	private SlidingMenu mSlidingmenu;
	/**
	 * Fills the sliding menu's frame through a fragment transaction in setupSlidingMenu.
	 */
	private SlidingListFragment mSlidingListFragment;
	/**
	 * Pages through the POI list fragments. Its adapter is notified on language or map mode
	 * changes so tab titles are rebuilt.
	 */
	private ViewPager mViewPager;
	/**
	 * A ScrollingPagerAdapter with 11 pages: ten POI categories plus the option page.
	 */
	private PagerAdapter mPagerAdapter;
	/**
	 * Tab strip bound to mViewPager, so selecting a tab switches the page.
	 */
	private ScrollingTabsView mScrollingTabs;
	/**
	 * Supplies the tab views for mScrollingTabs.
	 */
	private TabsAdapter mScrollingTabsAdapter;

	/**
	 * Container of the taxi ID label. It is shown while a taxi lookup or tracking is active and
	 * hidden on failure or cancel.
	 */
	private RelativeLayout taxiIDIcon;
	/**
	 * Search text field inside the search action view. It is read by both the Enter key and the
	 * search button.
	 */
	private EditText destinationEdit;

	private BoundingBoxE6 pointInfoBBox = new BoundingBoxE6(0, 0, 0, 0);
	/**
	 * Updated with the value that mInfoBubble.open returns each time a location description opens.
	 */
	private BoundingBoxE6 searchInfoBBox = new BoundingBoxE6(0, 0, 0, 0);

	/**
	 * Read by the panel listener, onPrepareOptionsMenu and the ad layout to pick between landscape
	 * and portrait sizes. It is refreshed on resume and on configuration change.
	 */
	private int mCurrentOrientation;

	//Taxi Overlay
	private boolean isTaxiShowing = false;
	//Traffic Overlay
	private boolean isTrafficShowing = false;
	/**
	 * Counts polls in VIEWEE and VIEWER modes. Tracking stops with result 3 once it reaches the
	 * server's limit, and hideTaxi resets it to 0.
	 */
	private int mTaxiTrackingCount = 0;
	/**
	 * Time of the last unconfirmed back press, used by onBackPressed's 2000 ms exit window.
	 */
	private long mBackPress;
	/* Scroll text and images */
	private int mScrollPos = 0;
	/**
	 * Total horizontal scroll distance in pixels. It is the measured text width including padding,
	 * so one pass moves the text fully across and out.
	 */
	private int mScrollLength = 0;
	/**
	 * Index sent to the server for the next image. It wraps to 0 at the total the server reports.
	 */
	private int mAdvertiseImageIndex = 0;
	/**
	 * Index sent to the server for the next text advertisement. It wraps like the image index.
	 */
	private int mAdvertiseTextIndex = 0;
	/**
	 * Display width in pixels. It sizes the landscape half panels and the text padding.
	 */
	private int mViewWidth;
	/**
	 * Display height in pixels. onPanelAnchored uses it to split space between the map and the POI
	 * list; it is set in onResume and onConfigurationChanged.
	 */
	private int mViewHeight;

	/**
	 * Makes the first-open block in onPrepareOptionsMenu run at most once per activity instance,
	 * since that method runs on every menu preparation.
	 */
	private boolean mFirstOpen = true;
	/**
	 * Number of images the server reports. The image index wraps when it reaches this.
	 */
	private int mAdvertiseImageTotal;
	/**
	 * Number of text advertisements the server reports.
	 */
	private int mAdvertiseTextTotal;

	/**
	 * Shared by GetListTaxiAsync and SearchLocationAsync, each of which shows it in onPreExecute
	 * and dismisses it in onPostExecute.
	 */
	private ProgressDialog mLoadingDialog;
	/**
	 * Set by the message receiver before notification() and the SHOW_NOTIFICATION_MESSAGE dialog
	 * read it.
	 */
	private String mNotificationMessage;
	/**
	 * Comes from the launching intent. onResume reloads it from TSUtility, and setTime derives the
	 * usage status from it.
	 */
	private String mExpireDate;
	// For contact dialog
	private String mTelephoneRequest;

	// Package Resource
	private ImageView mPackageImageView;

	/**
	 * Request code for the contact picker. onActivityResult matches it.
	 */
	private static final int REQUEST_CONTACTPICKER = 0;

	/**
	 * The MENU_ values are item ids given to subMenu.add and matched in onOptionsItemSelected.
	 */
	private static final int MENU_ABOUT = 1;
	private static final int MENU_TIME = 2;
	private static final int MENU_SEARCH = 4;
	private static final int MENU_TAXI = 5;
	private static final int MENU_SETTING = 6;
	private static final int MENU_BUY = 3;

	/**
	 * The usage status code set by setTime. It decides whether traffic, the nearby-taxi search and
	 * the overlay stack's traffic layer are allowed.
	 */
	private int mUsageStatus;
	/**
	 * Starts as NORMAL in initActivity. TaxiDataAsync switches it to the requested mode only after
	 * a successful first lookup, and hideTaxi returns it to NORMAL.
	 */
	private userMode mUserMode;

	/**
	 * Base map tile source. mapChangeMode swaps its render theme in place instead of rebuilding
	 * the map.
	 */
	private MapsforgeOSMTileSource mapForgeTileSource;
	/**
	 * Label tile source. setMapLabelProvider rebuilds it, and mapChangeMode changes its theme.
	 */
	private MapsforgeOSMTileSource mapForgeTileSourceName;

	/**
	 * Kept so the preference listener can retitle items below Honeycomb, where
	 * invalidateOptionsMenu is unavailable.
	 */
	SubMenu mSubMenu;

	// Moves the scrolling text advertise one step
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
			if (key.equals("language_thai")) {
				if (prefs.getBoolean(key, false)) {
					setMapLabelProvider("tsthaimap_th.map");
					TSUtility.getInstance().setLanguage("th");
				}

				// setMapLabelProvider removes the old label overlay and creates a new one without
				// adding it, so fixOverlayOrder is needed to put labels back on the map.
				fixOverlayOrder();
				mMapView.invalidate();
				// Reloads enabled POI lists so their text follows the newly chosen language.
				refreshPOI();
				MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
				tv.setText1(getResources().getString(R.string.gps_enable_warning));
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				// Makes the pager rebuild its pages and tab titles in the new language.
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("language_japan")) {
				if (prefs.getBoolean(key, false)) {
					// Japanese has no map file of its own here and uses the English label map.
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
					// Forcing day mode cancels any pending auto-switch alarm, so the theme stays
					// fixed.
					mapChangeMode(false);
					if (mAlarmIntent != null) {
						mAlarmIntent.cancel();
						mAlarmIntent = null;
					}
					MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
					tv.setColor(0xFF26ACE2);
				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();
			} else if (key.equals("map_night")) {
				// Forcing night mode likewise cancels the pending alarm and uses a white marquee
				// for contrast.
				if (prefs.getBoolean(key, false)) {
					mapChangeMode(true);
					if (mAlarmIntent != null) {
						mAlarmIntent.cancel();
						mAlarmIntent = null;
					}
					MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
					tv.setColor(Color.WHITE);
				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();

			} else if (key.equals("map_auto")) {
				if (prefs.getBoolean(key, false)) {
					// Auto mode applies the theme for the current hour and schedules the alarm for
					// the next 07:00 or 19:00 switch.
					Calendar c = Calendar.getInstance();
					int hours = c.get(Calendar.HOUR_OF_DAY);
					// Day mode from 07:00 until 19:00, night mode otherwise
					if (hours >= 7 && hours < 19) {
						mapChangeMode(false);
						addMapModeReceiver(false);
						MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
						tv.setColor(0xFF26ACE2);
					} else {
						mapChangeMode(true);
						addMapModeReceiver(true);
						MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
						tv.setColor(Color.WHITE);
					}

				}
				ViewPager pager = (ViewPager) findViewById(R.id.pager);
				pager.getAdapter().notifyDataSetChanged();
			}
			// Runs after every key, so the resource strings read below come from the current
			// language.
			TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(), Map.this);
			// On Honeycomb and later the menu is rebuilt. Older versions retitle the five items by
			// position, which follows the add order in onCreateOptionsMenu.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
			else{
				mSubMenu.getItem(0).setTitle(getResources().getString(R.string.buy_menu_option));
				mSubMenu.getItem(1).setTitle(getResources().getString(R.string.search_menu_option));
				mSubMenu.getItem(2).setTitle(getResources().getString(R.string.taxi_menu_option));
				mSubMenu.getItem(3).setTitle(getResources().getString(R.string.setting_menu_option));
				mSubMenu.getItem(4).setTitle(getResources().getString(R.string.about_menu_option));
			}
		}
	};

	/* hides the zoom buttons after the touch delay */
	/**
	 * Hides the zoom buttons when run; dispatchTouchEvent posts it 3 s after a touch ends.
	 */
	private Runnable disLaunchTask = new Runnable() {
		@Override
		public void run() {
			mMapZoomIn.setVisibility(View.GONE);
			mMapZoomOut.setVisibility(View.GONE);
		}
	};

	/* stops the radar sweep on the location overlay */
	private Runnable disRadarTask = new Runnable() {
		@Override
		public void run() {
			mMyLocationOverlay.stopSweep();
		}
	};
	/**
	 * setTime refreshes the expiry status first, so the GetTimestampAsync started by
	 * updateTrafficTile sees the current status. updateTrafficTile then re-posts this task in auto
	 * mode, which forms the refresh loop.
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
	 *
	 * Fetches the server time for the traffic timestamp label. onPostExecute runs on the main
	 * thread and writes to mTVTimestamp.
	 */
	private class GetTimestampAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... strings) {
			String mResponseText = "-";
			try {
				// Keeps the five characters at indexes 11 through 15 of the server timestamp. A
				// response shorter than 16 characters throws, and the catch below handles it.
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
			// Restores the 15 sp size after updateTrafficTile shrank the label to 10 sp for the
			// loading text.
			mTVTimestamp.setTextSize(15); 
			mTVTimestamp.setText(pResult);
			
			// An expired ID replaces the time with the offline text. Html.fromHtml lets that
			// string resource carry markup.
			// An expired status overrides the fetched time. The status is set by setTime, which
			// updateTrafficTask runs before each refresh.
			if (TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()) {	
				mTVTimestamp.setTextSize(15); 
				mTVTimestamp.setText(Html
						.fromHtml(getResources().getString(
								R.string.timestamp_offline_text)));
			}  
		}
	}

	/**
	 * Together with updateTaxiPosition, forms a 15 s polling loop. Removing this callback, in
	 * pauseTaxi, hideTaxi, onStop or onDestroy, ends the loop.
	 */
	private Runnable updateTaxiTask = new Runnable() {
		@Override
		public void run() {
			updateTaxiPosition();
			mMapView.invalidate();
		}
	};

	/**
	 * One step of the image rotation loop. updateAdvertiseImage re-posts it.
	 */
	private Runnable updateAdvertiseImageTask = new Runnable() {
		@Override
		public void run() {
			updateAdvertiseImage();
		}
	};

	/**
	 * One step of the text advertisement loop. updateAdvertiseText re-posts it.
	 */
	private Runnable updateAdvertiseTextTask = new Runnable() {
		@Override
		public void run() {
			updateAdvertiseText();
		}
	};

	/**
	 * Reports an advertisement tap to the server in the background. The response is not used.
	 */
	private class UpdateAdvertiseImageTouchAsync extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... pAdsID) {
			TSquareAPI.getInstance().updateAdvertiseImageTouchLog(pAdsID[0]);
			return null;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: each later step reads fields created by an earlier one.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_map);

		// Sets NORMAL mode and reads the usage status and expiry date from the launch intent
		// before any view depends on them.
		initActivity();

		setupActionBar();
		// Creates mMapView, the location overlay, the bubbles and the POI overlays that the list
		// fragments, taxi setup and fixOverlayOrder all use.
		setupMapView();
		setupPOI();
		setupSlidingMenu();
		setupSlidingDrawer();
		setupViewPager();
		// Needs mMapView and mMyLocationOverlay from setupMapView, since each fragment is built
		// with both.
		setupPOIListView();
		setupEstateArea();
		// Creates mTrafficUpdateHandler and mTVTimestamp, which showTraffic and hideTraffic use
		// from onResume onward.
		setTrafficTileProvider();
		setupTaxi();
		// Creates the ad handlers before showAdsBasedOnPrefs starts the rotation loops.
		setupAdvertise();
		// Runs once every overlay exists (label, estate, path, taxi, location and POI layers) to
		// build the initial stack.
		fixOverlayOrder();
		showAdsBasedOnPrefs();

		registerNetworkConnectionReceiver();
		registerNewMessageReceiver();
		registerSMSResponseReceiver();
		registerGPSOnOffStatusReceiver();
		registerMapModeAlarmReceiver();

		// The map view is drawn in a software layer from API 11 on.
		setHardwareAccelerationOff();
		// Runs last, so the tutorial's OK button can already toggle the sliding menu.
		checkToShowTutorial();
	}

	/**
	 * The tutorial dialog's OK button sends empty message 0 through this handler, so it must be
	 * set before that button is pressed.
	 */
	public void setDirectionHandler(Handler dHandler) {
		mCursorHandler = dHandler;
	}

	@SuppressLint("NewApi")
	private void setHardwareAccelerationOff() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	private void checkToShowTutorial() {
		// Shows the welcome dialog unless its "do not show again" box was checked before.
		if (!TSUtility.getInstance().getDisablePopupTutorial()) {
			AlertDialog alert = DialogAciton(dialogActionState.SHOW_TUTORIAL);
			alert.show();
		}
	}

	/**
	 * Accessor used by code outside this class that needs the map view.
	 */
	public TSMapView getMapView() {
		return mMapView;
	}

	/**
	 * VIEWEE is set when a taxi is picked from the list, and location sharing is allowed only in
	 * that mode.
	 *
	 * NORMAL is the only mode in which a pending share request is offered. VIEWER is passed when
	 * tracking a taxi shared by another phone.
	 */
	enum userMode {
		NORMAL, VIEWEE, VIEWER
	}

	/*--------------------------------------------------------- Alert Dialog -------------------------------------------------------*/

	enum dialogActionState {
		/**
		 * Each constant selects one case of DialogAciton. PASSENGER_ARRIVALS, MONITOR_TIMEOUT,
		 * DISTANCE_LIMIT and GPS_OFFLINE map to pauseTaxi result codes 2, 3, 5 and 6.
		 */
		SHOW_TUTORIAL, EXPIRE_WARNING, SHOW_NOTIFICATION_MESSAGE, ENABLE_GPS_ALERT, AUTO_REFRESH_TRAFFIC, SHOW_TAXI, CANCEL_SHOW_TAXI, PASSENGER_ARRIVALS, MONITOR_TIMEOUT, DISTANCE_LIMIT, GPS_OFFLINE, SHARE_LOCATION_SMS, REQUEST_SHARE, SHARE_CONFIRM, MEMORY_CLEAR, EXIT
	}

	/**
	 * Exposes the location overlay typed as its osmdroid base class.
	 */
	public MyLocationNewOverlay getMyLocationOverlay()
	{
		return mMyLocationOverlay;
	}

	public SlidingMenu getSlidingMenu()
	{
		return mSlidingmenu;
	}

	/**
	 * Scrolls one pixel per 10 ms step and wraps to 0 after passing mScrollLength. With a length
	 * of 1500, positions 0 to 1500 are shown, so 1501 steps give a pass of at least about 15 s.
	 */
	public void moveTextAdvertise()
	{
		HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
		hScroll.scrollTo(mScrollPos, 0);
		mScrollPos++;
		if (mScrollPos > mScrollLength)
		{
			mScrollPos = 0;
		}
		// Removing the pending step first keeps exactly one step queued, even when
		// GetAdvertiseTextAsync restarts the loop.
		mTextAdsMovingHandler.removeCallbacks(moveTextTask);
		mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
	}

	@Override
	public void onBackPressed()
	{
		// The first back press closes an open sliding menu. Otherwise two presses within 2000 ms
		// exit: a press at t + 1500 ms after one at t exits, while one at t + 2500 ms only shows
		// the toast again and resets the timer.
		if (mSlidingmenu.isMenuShowing())
		{
			mSlidingmenu.toggle();
		}
		else if ((mBackPress + 2000) > System.currentTimeMillis())
		{
			// Clears any pending SMS share request so it is not offered again when the screen next
			// opens.
			TSUtility.getInstance().setSMSRequest(false);
			TSUtility.getInstance().setTelephoneRequest(null);
			TSUtility.getInstance().setTaxiIDRequest(null);
			super.onBackPressed();
		}
		else
		{
			Toast.makeText(getBaseContext(), getResources().getString(R.string.exit_application_message),
					Toast.LENGTH_SHORT).show();
			mBackPress = System.currentTimeMillis();
		}
	}

	/**
	 * Sizes the POI panel for the current orientation: anchor 0 and half width in landscape (1280
	 * px gives a 640 px panel), anchor 0.4 and full width in portrait. The listener then resizes
	 * the map and list for each panel state.
	 */
	private void setupSlidingDrawer()
	{
		mCurrentOrientation = getResources().getConfiguration().orientation;
		mViewWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
		FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		final SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
		slidingUpPanelLayout.setEnableDragViewTouchEvents(true);
		slidingUpPanelLayout.setCoveredFadeColor(Color.TRANSPARENT);
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			slidingUpPanelLayout.setAnchorPoint(0.0f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = (int) (mViewWidth * 0.5);
		}
		else
		{
			slidingUpPanelLayout.setAnchorPoint(0.4f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		poiLayout.setLayoutParams(poiLayoutParams);
		// Each panel state also rebinds slidingButton's click so the next tap moves to the
		// matching state.
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
		{

			public void onPanelSlide(View panel, float slideOffset)
			{
			}

			public void onPanelExpanded(View panel)
			{
				// In landscape the expanded panel takes the left half and the map moves to the
				// right half: on a 1280 px screen the map gets width 640 and left margin 640.
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
					FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					mapLayoutParams.width = (int) (mViewWidth * 0.5);
					mapLayoutParams.setMargins((int) (mViewWidth * 0.5), 0, 0, 0);
					mapLayoutParams.gravity = Gravity.LEFT;
					mapLayout.setLayoutParams(mapLayoutParams);

					ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
					slidingButton.setImageResource(R.drawable.ic_sliding_down);
					slidingButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							slidingUpPanelLayout.expandPane(1.0f);
						}
					});
				}
				else
				{
					LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
					FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayout.setLayoutParams(poiLayoutParams);

					ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
					slidingButton.setImageResource(R.drawable.ic_sliding_down);
					slidingButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							slidingUpPanelLayout.expandPane(1.0f);
						}
					});
				}
			}

			// Splits the height left after visible ad bars: 40% to the map, 55% to the POI list.
			// With mViewHeight 1000, an image bar of 100 and a text bar of 40, height is 860, so
			// the map gets 344 px and the list 473 px.
			public void onPanelAnchored(View panel)
			{
				LinearLayout adsImageLayout = (LinearLayout) findViewById(R.id.adsImageLayout);
				HorizontalScrollView adsTextLayout = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// Both ad preferences default to true, matching showAdsBasedOnPrefs, so bars count
				// as visible until switched off.
				Boolean adsImageVisible = PreferenceManager.getDefaultSharedPreferences(
						TSUtility.getInstance().getAppContext()).getBoolean("advertiseImage", true);
				Boolean adsTextVisible = PreferenceManager.getDefaultSharedPreferences(
						TSUtility.getInstance().getAppContext()).getBoolean("advertiseText", true);
				int height;
				if (adsImageVisible && adsTextVisible)
					height = mViewHeight - adsImageLayout.getHeight() - adsTextLayout.getHeight();
				else if (adsImageVisible && !adsTextVisible)
					height = mViewHeight - adsImageLayout.getHeight();
				else if (!adsImageVisible && adsTextVisible)
					height = mViewHeight - adsTextLayout.getHeight();
				else
					height = mViewHeight;
				mapLayoutParams.height = (int) (height * 0.4);
				mapLayout.setLayoutParams(mapLayoutParams);

				LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
				FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				poiLayoutParams.height = (int) (height * 0.55);
				poiLayout.setLayoutParams(poiLayoutParams);

				ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
				slidingButton.setImageResource(R.drawable.ic_sliding_updown);
				slidingButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						slidingUpPanelLayout.expandPane(0.0f);
					}
				});
			}

			// Collapsing gives the map the full screen again and restores the POI panel size for
			// the current orientation.
			public void onPanelCollapsed(View panel)
			{
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mapLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
				mapLayout.setLayoutParams(mapLayoutParams);

				LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
				FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayoutParams.width = (int) (mViewWidth * 0.5);
				}
				else
				{
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				}
				poiLayout.setLayoutParams(poiLayoutParams);

				ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
				slidingButton.setImageResource(R.drawable.ic_sliding_up);
				slidingButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							slidingUpPanelLayout.expandPane(0.0f);
						}
						else
						{
							slidingUpPanelLayout.expandPane(0.4f);
						}
					}
				});

			}
		});

		// Initial click handling, used until the first panel state change replaces it.
		final ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					slidingUpPanelLayout.expandPane(0.0f);
				}
				else
				{
					slidingUpPanelLayout.expandPane(0.4f);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids are the MENU_ cases matched in onOptionsItemSelected. The fourth argument only
		// sets display order, so About has id MENU_ABOUT (1) but is listed last.
		SubMenu subMenu = menu.addSubMenu("Menu");
		// The fourth argument is the display order. The preference listener's retitle code relies
		// on these positions 0 to 4.
		subMenu.add(0, MENU_BUY, 0, getResources().getString(R.string.buy_menu_option)).setIcon(R.drawable.ic_buy);
		subMenu.add(0, MENU_SEARCH, 1, getResources().getString(R.string.search_menu_option)).setIcon(R.drawable.ic_search);
		subMenu.add(0, MENU_TAXI, 2, getResources().getString(R.string.taxi_menu_option)).setIcon(R.drawable.taxi);
		subMenu.add(0, MENU_SETTING, 3, getResources().getString(R.string.setting_menu_option)).setIcon(R.drawable.ic_setting);
		subMenu.add(0, MENU_ABOUT, 4, getResources().getString(R.string.about_menu_option)).setIcon(R.drawable.ic_about);

		mSubMenu = subMenu;

		// The submenu's own item is the always-visible menu icon that opens these five entries.
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_menu);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Refreshes the expiry label each time the menu is built.
		setTime(mExpireDate);
		return super.onCreateOptionsMenu(menu);
	}

	// On first open, switch the pager page and expand the sliding panel
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Needs both the persisted first-open flag and this instance's flag. The persisted one is
		// cleared so later launches skip this block.
		if (TSUtility.getInstance().getFirstOpen() && mFirstOpen == true)
		{
			TSUtility.getInstance().setFirstOpen(false);
			mFirstOpen = false;
			// The adapter has 11 pages (0 to 10). ViewPager clamps 11 to the last page, 10, which
			// is the POI option page.
			mViewPager.setCurrentItem(11);
			SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				slidingUpPanelLayout.expandPane(0.0f);
			}
			else
			{
				slidingUpPanelLayout.expandPane(0.4f);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Always passes the event to super first and returns true. A touch down shows the zoom buttons
	 * and cancels the pending hide, a touch up schedules hiding 3000 ms later, and a drag while
	 * following the taxi stops following so the user can pan.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			mImgFadeOutHandler.removeCallbacks(disLaunchTask); // reset the
																// delay
			mMapZoomIn.setVisibility(View.VISIBLE);
			mMapZoomOut.setVisibility(View.VISIBLE);
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			mImgFadeOutHandler.postDelayed(disLaunchTask, 3000); // delay the
																	// hiding
																	// action
		}
		else if ((ev.getAction() == MotionEvent.ACTION_MOVE) && (mTaxiLocationOverlay.getFollowStatus()))
		{
			mTaxiLocationOverlay.disableFollowLocation();
		}
		return true;
	}

	/**
	 * Lets the user choose one of the IDs returned by the taxi search. The choice starts
	 * TaxiDataAsync with VIEWEE as the next mode, which becomes current only if that first lookup
	 * succeeds.
	 */
	public void showListTaxi(final String[] items)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_searched_taxi));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				mTVTaxi.setText(Html.fromHtml(getResources().getString(R.string.taxi_loading_text)));
				mTVTaxi.setTextSize(10);
				taxiIDIcon.setVisibility(View.VISIBLE);
				mTaxiID = items[item];
				mTaxiLocationOverlay.enableFollowLocation();

				mTaxiDataAsync = new TaxiDataAsync(Map.userMode.VIEWEE);
				mTaxiDataAsync.execute();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The search and taxi items inflate their collapsible action views on first selection and wire
	 * their buttons. Later selections only swap which view is visible. Home toggles the sliding
	 * menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			mSlidingmenu.toggle();
			break;
		case MENU_ABOUT:
			Intent aboutIntent = new Intent(this, About.class);
			startActivity(aboutIntent);
			break;
		case MENU_BUY:
			Intent buyIntent = new Intent(this, Registration.class);
			startActivity(buyIntent);
			break;

		case MENU_SEARCH:
			// A null action view means this is the first selection, so the layout and listeners
			// are set up once.
			if (item.getActionView() == null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(R.layout.collapsible_searchmenu);
				mSearchArea = item.getActionView();

				if (mTaxiArea != null)
					mTaxiArea.setVisibility(View.INVISIBLE);

				destinationEdit = (EditText) mSearchArea.findViewById(R.id.searchEditText);
				destinationEdit.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
							case KeyEvent.KEYCODE_ENTER:
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(destinationEdit.getWindowToken(), 0);
								// Empty input gives a toast instead of a query.
								if (destinationEdit.getText().toString().length() > 0)
								{
									// Cancelling the previous search keeps results from an older
									// query from showing.
									if (mSearchLocationAsync != null)
									{
										mSearchLocationAsync.cancel(true);
										mSearchLocationAsync = null;
									}
									mSearchLocationAsync = new SearchLocationAsync();
									mSearchLocationAsync.execute(destinationEdit.getText().toString());
								}
								else
								{
									makeToast(getResources().getString(R.string.cannot_find_searched_location),
											Toast.LENGTH_SHORT);
								}
								// Returning true consumes Enter so the field gets no newline.
								return true;
							default:
								break;
							}
						}
						return false;
					}
				});
				mSearchButton = (ImageButton) mSearchArea.findViewById(R.id.searchButton);
				mSearchButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String destinationAddress = destinationEdit.getText().toString();
						if (destinationAddress.length() > 0)
						{
							if (mSearchLocationAsync != null)
							{
								mSearchLocationAsync.cancel(true);
								mSearchLocationAsync = null;
							}
							mSearchLocationAsync = new SearchLocationAsync();
							mSearchLocationAsync.execute(destinationEdit.getText().toString());
						}
						else
						{
							makeToast(getResources().getString(R.string.cannot_find_searched_location), Toast.LENGTH_SHORT);
						}
					}

				});
			}
			else
			{
				// Visibility is swapped only when the taxi view exists. Otherwise the search view
				// is already the only one.
				if (mTaxiArea != null)
				{
					mTaxiArea.setVisibility(View.INVISIBLE);
					mSearchArea.setVisibility(View.VISIBLE);
				}
			}
			return super.onOptionsItemSelected(item);

		case MENU_TAXI:
			if (item.getActionView() == null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(R.layout.collapsible_taximenu);
				mTaxiArea = item.getActionView();
				if (mSearchArea != null)
					mSearchArea.setVisibility(View.INVISIBLE);

				ImageButton taxiSearchButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiSearchButton);
				taxiSearchButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiSearchButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{

						// Finding nearby taxis needs a location fix, and it also needs an active
						// package.
						if (mMyLocationOverlay.getMyLocation() != null)
						{
							if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
							{
								mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
								new findTaxiTask().execute();
								// Restarting the 3000 ms delay keeps repeated searches from
								// cutting a sweep short.
								mRaderHandler.removeCallbacks(disRadarTask); // reset
																				// the
																				// delay
								mRaderHandler.postDelayed(disRadarTask, 3000); // delay
																				// the
																				// stopping
																				// action
								mMyLocationOverlay.startSweep();
								mMapView.invalidate();
							}
							else
							{
								AlertDialog alert = DialogAciton(dialogActionState.EXPIRE_WARNING);
								alert.show();
							}
						}
						else
						{
							Toast.makeText(Map.this,
									getResources().getString(R.string.mylocation_function_warning), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

				ImageButton taxiTrackButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiTrackButton);
				taxiTrackButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiTrackButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (mMyLocationOverlay.getMyLocation() != null)
						{
							AlertDialog alert;
							// The same button starts or stops tracking depending on whether a taxi
							// is shown.
							if (isTaxiShowing)
							{
								alert = DialogAciton(dialogActionState.CANCEL_SHOW_TAXI);
							}
							else
							{
								alert = DialogAciton(dialogActionState.SHOW_TAXI);
							}
							alert.show();
						}
						else
						{
							makeToast(getResources().getString(R.string.taxi_cannot_detect_location), Toast.LENGTH_LONG);
						}
					}
				});

				ImageButton taxiShareButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiShareButton);
				taxiShareButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiShareButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Sharing needs a SIM and VIEWEE mode, which is set only on the phone that
						// picked a taxi from its own list.
						if (TSUtility.getInstance().isSimAvailable())
						{
							if (mUserMode == Map.userMode.VIEWEE)
							{
								AlertDialog alert = DialogAciton(dialogActionState.SHARE_LOCATION_SMS);
								alert.show();
							}
							else
							{
								makeToast(getResources().getString(R.string.taxi_sharing_warning), Toast.LENGTH_LONG);
							}
						}
						else
						{
							makeToast(getResources().getString(R.string.sim_card_warning), Toast.LENGTH_SHORT);
						}
					}
				});

			}
			else
			{
				if (mSearchArea != null)
				{
					mSearchArea.setVisibility(View.INVISIBLE);
					mTaxiArea.setVisibility(View.VISIBLE);
				}
			}

			return super.onOptionsItemSelected(item);
		case MENU_SETTING:
			Intent settingIntent = new Intent(this, Setting.class);
			startActivity(settingIntent);
			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only from the home, about and buy cases, which break out of the switch.
		return true;
	}

	// Reverse-geocodes a marker's point and fills in its title and description
	private class GeocodingTask extends
			AsyncTask<Object, Void, List<Address>> {
		ExtendedOverlayItem marker;

		@Override
		protected List<Address> doInBackground(Object... params) {
			marker = (ExtendedOverlayItem) params[0];
			return getAddress(marker.getPoint());
		}

		@Override
		protected void onPostExecute(List<Address> foundAdresses) {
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
				marker.setDescription(sb.toString());
			} else {
				// Also reached when getAddress caught an IOException and returned null.
				marker.setTitle("No info");
			}
			// The bubble opens only after the title and description are set, so it shows the
			// geocoded text.
			mInfoBubble.onOpen(marker);
		}
	}

	/**
	 * The item is not added to any overlay. It only carries text for the search bubble once
	 * geocoding finishes.
	 */
	public ExtendedOverlayItem putMarkerItem(GeoPoint p) {
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem("", "", p,
				this);
		new GeocodingTask().execute(overlayItem);
		return overlayItem;
	}

	/**
	 * Replaces the item passed in, if any, with a new bottom-centre-anchored marker, then geocodes
	 * it in the background.
	 */
	public ExtendedOverlayItem putMarkerItem(ExtendedOverlayItem item,
			GeoPoint p, String title, int markerResId) {
		if (item != null) {
			mMarkerOverlays.removeItem(item);
		}
		Drawable marker = getResources().getDrawable(markerResId);
		ExtendedOverlayItem overlayItem = new ExtendedOverlayItem(title, "", p,
				this);
		overlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
		overlayItem.setMarker(marker);
		mMarkerOverlays.addItem(overlayItem);
		mMapView.invalidate();
		new GeocodingTask().execute(overlayItem);
		return overlayItem;
	}

	/**
	 * Converts microdegrees to degrees (13743595 × 1E-6 = 13.743595) and asks Nominatim for one
	 * address. On IOException it returns null, which callers treat as no result.
	 */
	public List<Address> getAddress(GeoPoint p) {
		GeocoderNominatim geocoder = new GeocoderNominatim(this);
		List<Address> list = null;
		try {
			double dLatitude = p.getLatitudeE6() * 1E-6;
			double dLongitude = p.getLongitudeE6() * 1E-6;
			list = geocoder.getFromLocation(dLatitude, dLongitude, 1);
		} catch (IOException e) {
		}
		return list;
	}

	/**
	 * Maps the current package code to its icon. "Free" and codes 13 to 16 have their own icons,
	 * and any other code gets the generic usage icon.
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

		mViewHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		mViewWidth = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();

		SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
		LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
		FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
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

		// Reapplies the chosen language so the new configuration keeps the app's locale.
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

		registerSMSResponseReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A null application context means the app's shared state is gone. The MEMORY_CLEAR dialog
		// then restarts through the splash screen.
		if (TSUtility.getInstance().getAppContext() == null) {
			AlertDialog alert = DialogAciton(dialogActionState.MEMORY_CLEAR);
			alert.show();
		}

		TSUtility.getInstance().setForceScreenOn(this, true);

		((MapLabelProvider) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mMapView.getTileProvider().clearTileCache();

		// Location updates run only between onResume and onPause.
		mMyLocationOverlay.enableMyLocation();

		updatePackageImageView();

		// Reloading the expiry date and running setTime sets mUsageStatus, which decides below
		// whether traffic is shown or hidden.
		mExpireDate = TSUtility.getInstance().getExpireDate();
		setTime(mExpireDate);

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

		// Syncs the toggle and the manual button with the persisted refresh mode, which the
		// settings screen may have changed.
		if (TSUtility.getInstance().getTrafficRefreshMode()) {
			mRefreshToggle.setChecked(true);
			mRefreshButton.setVisibility(View.INVISIBLE);
		} else {
			mRefreshToggle.setChecked(false);
			mRefreshButton.setVisibility(View.VISIBLE);
		}

		// An absent "map_auto" key counts as auto mode. The alarm is rescheduled only when none is
		// pending, since onPause cancels it.
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("map_auto", true) && mAlarmIntent == null) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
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

		// Tracking is started here and stopped in onPause, so it covers only the time the screen
		// is in the foreground.
		TrackingManager.onStartTracking(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		TSUtility.getInstance().setForceScreenOn(this, false);
		((MapLabelProvider) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapView.getTileProvider().clearTileCache();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mTrafficTileProvider.clearConcurrentHashMap();
		mTrafficTileProvider.clearTileCache();
		mMyLocationOverlay.disableMyLocation();
		mMyLocationOverlay.disableFollowLocation();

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
		((MapLabelProvider) mMapView.getTileProvider())
				.clearConcurrentHashMap();
		mMapView.getTileProvider().clearTileCache();
		mMapView.onDetach();
		mMapLabelProvider.clearConcurrentHashMap();
		mMapLabelProvider.clearTileCache();
		mMapLabelProvider.detach();
		mTrafficTileProvider.clearConcurrentHashMap();
		mTrafficTileProvider.clearTileCache();
		mTrafficTileProvider.detach();

		unregisterReceiver(mNetworkIntentReceiver);
		unregisterReceiver(mGPSOffReceiver);
		unregisterReceiver(mAlarmReceiver);

		PreferenceManager.getDefaultSharedPreferences(this)
		.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		
		// Only a hint to the VM to collect the released map memory.
		System.gc();
	}

	/**
	 * Builds the action bar's custom view: expiry text, package icon, manual traffic refresh
	 * button and auto-refresh toggle.
	 */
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
		// A manual refresh needs an active package. Otherwise the expiry dialog offers the
		// purchase screen.
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode()) {
					showTraffic();
				} else {
					AlertDialog alert = DialogAciton(dialogActionState.EXPIRE_WARNING);
					alert.show();
				}
			}
		});
		mRefreshToggle = (ToggleButton) customNav.findViewById(R.id.toggle);
		// Shows the auto-refresh explanation unless disabled, persists the new mode, hides the
		// manual button in auto mode, and restarts traffic so the new mode takes effect.
		mRefreshToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TSUtility.getInstance()
						.getDisablePopupTrafficRefresh()) {
					AlertDialog alert = DialogAciton(dialogActionState.AUTO_REFRESH_TRAFFIC);
					alert.show();
				}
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
		// Runs again now that mExpTextView exists, because the call in initActivity had no view to
		// write to.
		setTime(mExpireDate);
	}

	private void setupMapView() {
		// The Thai preference selects the Thai map file, while Japanese and English both use the
		// English file. English is the default when no language is set.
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
		// With both providers disabled, it offers location settings. With no last known fix from
		// either provider, it only shows a toast. Otherwise following switches from the taxi to
		// the user.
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

				if (!enableNetworkProvider && !enableGPSProvider) {
					AlertDialog alert = DialogAciton(dialogActionState.ENABLE_GPS_ALERT);
					alert.show();
				} else if (lastKnownLocationNetwork == null
						&& lastKnownLocationGPS == null) {
					makeToast(getResources().getString(R.string.location_checking_text), Toast.LENGTH_LONG);
				} else {
					mTaxiLocationOverlay.disableFollowLocation();
					mMyLocationOverlay.enableFollowLocation();
					mMapView.invalidate();
				}
			}
		});

		mImgFadeOutHandler = new Handler();
	}

	/**
	 * The refresh button reloads the enabled categories and is hidden when none is enabled.
	 */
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

		if (getStatusAllPOI()) {
			mRefreshPOI.setVisibility(View.VISIBLE);
		} else {
			mRefreshPOI.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Each category is refreshed only when enabled and its fragment exists, so a page the pager
     * has not built yet is skipped.
     */
    public void refreshPOI() {
        if (TSUtility.getInstance().getWongnaiEnable()) {
            if (wongnaiFragment != null) {
                wongnaiFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getWikiEnable()) {
            if (wikiFragment != null) {
                wikiFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getJunctionEnable()) {
            if (junctionFragment != null) {
                junctionFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getCCTVEnable()) {
            if (cctvFragment != null) {
                cctvFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getEstateEnable()) {
            if (estateFragment != null) {
                estateFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getGasolineE85Enable()) {
            if (gasolineE85Fragment != null) {
                gasolineE85Fragment.refresh();
            }
        }
        if (TSUtility.getInstance().getGasolineLPGEnable()) {
            if (gasolineLPGFragment != null) {
                gasolineLPGFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getGasolineNGVEnable()) {
            if (gasolineNGVFragment != null) {
                gasolineNGVFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getParkingEnable()) {
            if (parkingFragment != null) {
                parkingFragment.refresh();
            }
        }
        if (TSUtility.getInstance().getEventEnable()) {
            if (eventFragment != null) {
                eventFragment.refresh();
            }
        }
    }

    /**
     * True when at least one of the ten POI categories is enabled.
     */
    public boolean getStatusAllPOI() {
        return (TSUtility.getInstance().getWongnaiEnable()
                || TSUtility.getInstance().getWikiEnable()
                || TSUtility.getInstance().getJunctionEnable()
                || TSUtility.getInstance().getCCTVEnable()
                || TSUtility.getInstance().getEstateEnable()
                || TSUtility.getInstance().getGasolineE85Enable()
                || TSUtility.getInstance().getGasolineLPGEnable()
                || TSUtility.getInstance().getGasolineNGVEnable()
                || TSUtility.getInstance().getParkingEnable() || TSUtility
                .getInstance().getEventEnable());
    }

    /**
     * Touches open the menu only from the screen margin (TOUCHMODE_MARGIN), so map drags are not
     * taken by the menu.
     */
    private void setupSlidingMenu() {
        mSlidingmenu = new SlidingMenu(this);
        mSlidingmenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingmenu.setShadowDrawable(R.drawable.shadow);
        mSlidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingmenu.setFadeDegree(0.35f);
        mSlidingmenu.setMode(SlidingMenu.LEFT);
        mSlidingmenu.attachToActivity(Map.this, SlidingMenu.SLIDING_WINDOW);
        mSlidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        mSlidingmenu.setMenu(R.layout.menu_frame);

        mSlidingListFragment = new SlidingListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mSlidingListFragment).commit();
    }

    /**
     * Without launch extras, mUsageStatus keeps its default of 0 and mExpireDate stays null.
     */
    private void initActivity() {
        mUserMode = userMode.NORMAL;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mUsageStatus = extras.getInt("Status");
            mExpireDate = extras.getString("ExpireDate");
            setTime(mExpireDate);
            // Warns once at start when less than a day remains.
            warningToast(mExpireDate);
        }
    }

    /**
     * Picks the base render theme with the same rule as setMapLabelProvider: forced day, forced
     * night, or by hour, with 07:00 to 18:59 as day. In auto mode it also schedules the next
     * switch.
     */
    private void setupMapView(String map_name) {
        String mRenderTheme;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Map.this);
        if (sharedPref.getBoolean("map_day", false)) { // force daily map
            mRenderTheme = "osmarender.xml";
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFF26ACE2);
        } else if (sharedPref.getBoolean("map_night", false)) { // force night map
            mRenderTheme = "osmarender_night.xml";
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(Color.WHITE);
        } else { // auto daily mode
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 19) {
                mRenderTheme = "osmarender.xml";
                this.addMapModeReceiver(false);
                MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                tv.setColor(0xFF26ACE2);
            } else {
                mRenderTheme = "osmarender_night.xml";
                this.addMapModeReceiver(true);
                MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                tv.setColor(Color.WHITE);
            }
        }

        // The offline map file lives in the TSquare_IMobile folder on external storage. If
        // setMapFile throws IllegalStateException, the trace is printed and setup continues.
        mapForgeTileSource = new MapsforgeOSMTileSource("MAPSTYLE_MAPSFORGE_BACKGROUND", mRenderTheme);
        try {
            mapForgeTileSource.setMapFile(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/" + map_name);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }

        mMapView = (TSMapView) findViewById(R.id.mapView);
        mMapView.setTileSource(mapForgeTileSource);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        // Routes single taps and long presses on the map to singleTapUpHelper and longPressHelper.
        MapEventsOverlay overlay = new MapEventsOverlay(this, this);
        mMapView.getOverlays().add(overlay);

        mMapZoomIn = (Button) findViewById(R.id.zoomInButton);
        mMapZoomIn.setVisibility(View.GONE);
        mMapZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.getController().zoomIn();
            }
        });

        mMapZoomOut = (Button) findViewById(R.id.zoomOutButton);
        mMapZoomOut.setVisibility(View.GONE);
        mMapZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapView.getController().zoomOut();
            }
        });

        // BoundingBoxE6 takes north, east, south, west, so panning is limited to latitudes
        // 5.462896 to 20.519644 and longitudes 97.163086 to 105.644531.
        BoundingBoxE6 bbox = new BoundingBoxE6(20.519644, 105.644531, 5.462896, 97.163086);
        mMapView.setScrollableAreaLimit(bbox);

        mInfoBubble = new SearchInfoWindow(R.layout.bonuspack_bubble_white, mMapView);
        mWongnaiInfoBubble = new WongnaiInfoWindow(R.drawable.wongnai_header, R.layout.poi_bubble_rate, mMapView);
        mWikiInfoBubble = new WikiInfoWindow(R.drawable.wiki_header, R.layout.poi_bubble, mMapView);
        mJunctionInfoBubble = new POIInfoWindow(R.drawable.junction_header, R.layout.poi_bubble, mMapView);
        mCCTVInfoBubble = new CCTVInfoWindow(R.drawable.cctv_header, R.layout.poi_bubble, mMapView);
        // Message 0 stops traffic downloads and drops pending requests while traffic is shown. Any
        // other message turns downloads back on, but only in auto-refresh mode.
        mCCTVInfoBubble.setDirectionHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        if (isTrafficShowing) {
                            mTrafficTileProvider.setUseDataConnection(false);
                            mTrafficTileProvider.clearConcurrentHashMap();
                        }
                        break;
                    default:
                        if (isTrafficShowing) {
                            if (TSUtility.getInstance().getTrafficRefreshMode())
                                mTrafficTileProvider.setUseDataConnection(true);
                        }
                        break;
                }
            }
        });
        mEstateInfoBubble = new POIInfoWindow(R.drawable.estate_header, R.layout.poi_bubble, mMapView);
        mGasolineE85InfoBubble = new POIInfoWindow(R.drawable.gasoline_e85_header, R.layout.poi_bubble, mMapView);
        mGasolineLPGInfoBubble = new POIInfoWindow(R.drawable.gasoline_lpg_header, R.layout.poi_bubble, mMapView);
        mGasolineNGVInfoBubble = new POIInfoWindow(R.drawable.gasoline_ngv_header, R.layout.poi_bubble, mMapView);
        mParkingInfoBubble = new POIInfoWindow(R.drawable.npd_parking_header, R.layout.poi_bubble, mMapView);
        mEventInfoBubble = new POIInfoWindow(R.drawable.event_header, R.layout.poi_bubble, mMapView);

        mMapController = mMapView.getController();
        mMapController.setZoom(14);
        // With int arguments GeoPoint takes microdegrees: 13743595 and 100544171 are 13.743595°
        // and 100.544171°.
        mMapController.setCenter(new GeoPoint(13743595, 100544171));

        mResourceProxy = new ResourceProxyImpl(this);
        mMyLocationOverlay = new RadarLocationOverlay(new GpsMyLocationProvider(getBaseContext()), mMapView, mResourceProxy);
        mMyLocationOverlay.enableMyLocation();
        // The map follows the user's location from the start until a drag, a taxi or another
        // action turns it off.
        mMyLocationOverlay.enableFollowLocation();

        // Each POI overlay gets its own backing list and its own bubble, and the matching
        // setupPOI…Overlay method later fills it.
        final ArrayList<ExtendedOverlayItem> poiWongnaiItems = new ArrayList<ExtendedOverlayItem>();
        mPOIWongnaiOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiWongnaiItems, mMapView, mResourceProxy, mWongnaiInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiWikiItems = new ArrayList<ExtendedOverlayItem>();
        mPOIWikiOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiWikiItems, mMapView, mResourceProxy, mWikiInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiJunctionItems = new ArrayList<ExtendedOverlayItem>();
        mPOIJunctionOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiJunctionItems, mMapView, mResourceProxy, mJunctionInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiCCTVItems = new ArrayList<ExtendedOverlayItem>();
        mPOICCTVOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiCCTVItems, mMapView, mResourceProxy, mCCTVInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiEstateItems = new ArrayList<ExtendedOverlayItem>();
        mPOIEstateOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiEstateItems, mMapView, mResourceProxy, mEstateInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiGasolineE85Items = new ArrayList<ExtendedOverlayItem>();
        mPOIGasolineE85Overlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiGasolineE85Items, mMapView, mResourceProxy, mGasolineE85InfoBubble);
        final ArrayList<ExtendedOverlayItem> poiGasolineLPGItems = new ArrayList<ExtendedOverlayItem>();
        mPOIGasolineLPGOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiGasolineLPGItems, mMapView, mResourceProxy, mGasolineLPGInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiGasolineNGVItems = new ArrayList<ExtendedOverlayItem>();
        mPOIGasolineNGVOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiGasolineNGVItems, mMapView, mResourceProxy, mGasolineNGVInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiParkingItems = new ArrayList<ExtendedOverlayItem>();
        mPOIParkingOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiParkingItems, mMapView, mResourceProxy, mParkingInfoBubble);
        final ArrayList<ExtendedOverlayItem> poiEventItems = new ArrayList<ExtendedOverlayItem>();
        mPOIEventOverlay = new ItemizedOverlayWithBubble<ExtendedOverlayItem>(Map.this, poiEventItems, mMapView, mResourceProxy, mEventInfoBubble);
    }

    /**
     * Rebuilds the label tile source, provider and overlay for the given map file. The new overlay
     * is not added to the map, so callers must run fixOverlayOrder.
     */
    private void setMapLabelProvider(String map_name) {
        String mRenderTheme;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Map.this);
        if (sharedPref.getBoolean("map_day", false)) { // force daily map
            mRenderTheme = "osmarender_label.xml";
        } else if (sharedPref.getBoolean("map_night", false)) { // force night map
            mRenderTheme = "osmarender_label_night.xml";
        } else { // auto daily mode
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 19) {
                mRenderTheme = "osmarender_label.xml";
            } else {
                mRenderTheme = "osmarender_label_night.xml";
            }
        }
        mapForgeTileSourceName = new MapsforgeOSMTileSource("MAPSTYLE_MAPSFORGE_LABEL", mRenderTheme);
        try {
            mapForgeTileSourceName.setMapFile(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/" + map_name);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The old provider's caches are cleared and the provider detached before it is replaced.
        if (mMapLabelProvider != null) {
            mMapLabelProvider.clearConcurrentHashMap();
            mMapLabelProvider.clearTileCache();
            mMapLabelProvider.detach();
            mMapLabelProvider = null;
        }
        mMapLabelProvider = new MapLabelProvider(this);
        mMapLabelProvider.setTileSource(mapForgeTileSourceName);

        if (mMapLabelOverlay != null) {
            mMapView.getOverlays().remove(mMapLabelOverlay);
            mMapLabelOverlay.onDetach(mMapView);
            mMapLabelOverlay = null;
        }
        mMapLabelOverlay = new TilesOverlay(mMapLabelProvider, getBaseContext());
        mMapLabelOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        // Overshoot keeps 2 extra tiles cached around the view.
        mMapLabelOverlay.setOvershootTileCache(2);
    }

    /**
     * Changes both themes in place and clears cached tiles so the map redraws in the new colours.
     * The marquee colour follows: white at night, blue by day.
     */
    public void mapChangeMode(boolean toNight) {
        if (toNight) {
            mapForgeTileSource.changeRenderTheme("osmarender_night.xml", 1.0f);
            mapForgeTileSourceName.changeRenderTheme("osmarender_label_night.xml", 1.0f);
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(Color.WHITE);
        } else {
            mapForgeTileSource.changeRenderTheme("osmarender.xml", 1.0f);
            mapForgeTileSourceName.changeRenderTheme("osmarender_label.xml", 1.0f);
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFF26ACE2);
        }
        ((MapLabelProvider) mMapView.getTileProvider()).clearConcurrentHashMap();
        mMapLabelProvider.clearConcurrentHashMap();
        mMapLabelProvider.clearTileCache();
        mMapView.getTileProvider().clearTileCache();
        fixOverlayOrder();
        mMapView.invalidate();
    }

    /**
     * Closes any open bubble. It returns false so the tap is not consumed.
     */
    @Override
    public boolean singleTapUpHelper(IGeoPoint p) {
        if (mInfoBubble.isOpen()) {
            mInfoBubble.close();
        }
        if (mWongnaiInfoBubble.isOpen()) {
            mWongnaiInfoBubble.close();
        }
        if (mWikiInfoBubble.isOpen()) {
            mWikiInfoBubble.close();
        }
        if (mJunctionInfoBubble.isOpen()) {
            mJunctionInfoBubble.close();
        }
        if (mCCTVInfoBubble.isOpen()) {
            mCCTVInfoBubble.close();
        }
        if (mEstateInfoBubble.isOpen()) {
            mEstateInfoBubble.close();
        }
        if (mGasolineE85InfoBubble.isOpen()) {
            mGasolineE85InfoBubble.close();
        }
        if (mGasolineLPGInfoBubble.isOpen()) {
            mGasolineLPGInfoBubble.close();
        }
        if (mGasolineNGVInfoBubble.isOpen()) {
            mGasolineNGVInfoBubble.close();
        }
        if (mParkingInfoBubble.isOpen()) {
            mParkingInfoBubble.close();
        }
        if (mEventInfoBubble.isOpen()) {
            mEventInfoBubble.close();
        }

        mMapView.invalidate();
        return false;
    }

    @Override
    public boolean longPressHelper(IGeoPoint p) {
        // Copies the point so the marker does not share the instance passed in.
        GeoPoint point = new GeoPoint((GeoPoint) p);
        showLocationDescription(point);
        return false;
    }

    /**
     * Both branches open the search bubble at the point and geocode a new marker. An open bubble
     * is closed first so it reopens at the new point.
     */
    private void showLocationDescription(GeoPoint pGeoPoint) {
        if (!mInfoBubble.isOpen()) {
            searchInfoBBox = mInfoBubble.open(pGeoPoint);
            putMarkerItem(pGeoPoint);
        } else {
            mInfoBubble.close();
            searchInfoBBox = mInfoBubble.open(pGeoPoint);
            putMarkerItem(pGeoPoint);
        }
    }

    private void makeToast(String pMsg, int pLength) {
        Toast.makeText(Map.this, pMsg, pLength).show();
    }

    /**
     * The tab strip must be bound to the pager after the adapter is set, so it can read the pages.
     */
    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScrollingPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);

        mScrollingTabs = (ScrollingTabsView) findViewById(R.id.scrollingTabs);
        mScrollingTabsAdapter = new ScrollingTabsAdapter(this);
        mScrollingTabs.setAdapter(mScrollingTabsAdapter);
        mScrollingTabs.setViewPager(mViewPager);
    }

    /**
     * Creates all ten list fragments and starts loading only for enabled categories. A disabled
     * category loads nothing until it is switched on.
     */
    private void setupPOIListView() {

        setupWongnaiListView();
        setupWikiListView();
        setupJunctionListView();
        setupCCTVListView();
        setupEstateListView();
        setupGasolineE85ListView();
        setupGasolineLPGListView();
        setupGasolineNGVListView();
        setupParkingListView();
        setupEventListView();

        if(TSUtility.getInstance().getWongnaiEnable())
            wongnaiFragment.getWongnaiTask();
        if(TSUtility.getInstance().getWikiEnable())
            wikiFragment.getWikiTask();
        if(TSUtility.getInstance().getJunctionEnable())
            junctionFragment.getJunctionTask();
        if(TSUtility.getInstance().getCCTVEnable())
            cctvFragment.getCCTVTask();
        if(TSUtility.getInstance().getEstateEnable())
            estateFragment.getEstateTask();
        if(TSUtility.getInstance().getGasolineE85Enable())
            gasolineE85Fragment.getGasolineTask();
        if(TSUtility.getInstance().getGasolineLPGEnable())
            gasolineLPGFragment.getGasolineTask();
        if(TSUtility.getInstance().getGasolineNGVEnable())
            gasolineNGVFragment.getGasolineTask();
        if(TSUtility.getInstance().getParkingEnable())
            parkingFragment.getParkingTask();
        if(TSUtility.getInstance().getEventEnable())
            eventFragment.getEventTask();

    }

    /**
     * Sets the flag before updateTrafficTile, because fixOverlayOrder reads it to decide whether
     * the traffic layer goes on the map.
     */
    private synchronized void showTraffic() {
        isTrafficShowing = true;
        mTrafficTileProvider.setUseDataConnection(true);
        updateTrafficTile();
    }

    /**
     * Removes the traffic layer, stops the refresh loop and shows the offline text in the
     * timestamp label.
     */
    private synchronized void hideTraffic() {
        mMapView.getOverlays().remove(mTrafficTilesOverlay);
        isTrafficShowing = false;
        mTrafficUpdateHandler.removeCallbacks(updateTrafficTask);
        mTVTimestamp.setTextSize(15);
        mTVTimestamp.setText(Html.fromHtml(getResources().getString(R.string.timestamp_offline_text)));
    }

    /**
     * Warns once if GPS is off, then follows the app's GPS broadcast: an int extra of 1 hides the
     * warning bar, and any other value shows it.
     */
    private void registerGPSOnOffStatusReceiver() {

        if (!TSUtility.getInstance().isGPSEnable(this)) {
            Toast.makeText(this, getResources().getString(R.string.gps_enable_warning), Toast.LENGTH_LONG).show();
        }

        mGPSOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                RelativeLayout helpLayout = (RelativeLayout) findViewById(R.id.helpTextRelative);
                MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                tv.startMarquee();

                if (b.getInt("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT_VALUE") == 1) {
                    helpLayout.setVisibility(View.GONE);
                } else {
                    helpLayout.setVisibility(View.VISIBLE);
                    tv.setText1(getResources().getString(R.string.gps_enable_warning));

                }
            }
        };
        registerReceiver(mGPSOffReceiver, new IntentFilter("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT"));
    }

    /**
     * Re-stacks the overlays, drops cached traffic tiles so they are fetched again, shows the
     * loading label and restarts the timestamp request.
     */
    private void updateTrafficTile() {

        fixOverlayOrder();
        mTrafficTileProvider.clearTileCache();
        mTrafficTileProvider.clearConcurrentHashMap();
        mTVTimestamp.setTextSize(10);
        mTVTimestamp.setTextColor(Color.BLACK);
        mTVTimestamp.setText(getResources().getString(R.string.timestamp_loading_text));
        if (mGetTimeAsync != null) {
            mGetTimeAsync.cancel(true);
            mGetTimeAsync = null;
        }

        mGetTimeAsync = new GetTimestampAsync();
        mGetTimeAsync.execute();

        if (TSUtility.getInstance().getTrafficRefreshMode()) {
            // 180000 ms is 3 minutes. Only auto-refresh mode queues the next run, so manual mode
            // waits for the next showTraffic call.
            mTrafficUpdateHandler.postDelayed(updateTrafficTask, 180000);
        }

    }

    /**
     * Creates the taxi handlers, the taxi overlay and the trail. The taxi ID bar and location
     * button start hidden.
     */
    private void setupTaxi() {
        mTaxiUpdateHandler = new Handler();
        mRaderHandler = new Handler();
        taxiIDIcon = (RelativeLayout) findViewById(R.id.taxiIDView);
        taxiIDIcon.setVisibility(View.GONE);
        mTaxiLocationOverlay = new TaxiLocationOverlay(getBaseContext(), new ResourceProxyImpl(this));
        mPath = new PathOverlay(Color.BLUE, this);

        mIVTaxiLocation = (Button) findViewById(R.id.taxiLocationButton);
        mIVTaxiLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Does nothing until a poll has produced a taxi position.
                if (mTaxiLocation != null) {
                    mTaxiLocationOverlay.enableFollowLocation();
                    mMapView.getController().animateTo(mTaxiLocation);
                    mMyLocationOverlay.disableFollowLocation();
                }
            }
        });
        mIVTaxiLocation.setVisibility(View.GONE);

        mTVTaxi = (TextView) findViewById(R.id.taxiIDText);
        mTVTaxi.setText(Html.fromHtml("OFF"));
        mTVTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alert = DialogAciton(dialogActionState.CANCEL_SHOW_TAXI);
                alert.show();

            }
        });
    }

    public void setupAdvertise() {

        mWebView = (WebView) findViewById(R.id.webViewAds);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mAdvertiseText = (TextView) findViewById(R.id.textViewAds);
        mAdvertiseText.setSelected(true);
        mAdvertiseImageUpdateHandler = new Handler();
        mAdvertiseTextUpdateHandler = new Handler();
        mTextAdsMovingHandler = new Handler();
    }

    /**
     * Shows the tracked taxi's ID and button, then starts the 15 s polling loop.
     */
    private synchronized void showTaxi() {

        isTaxiShowing = true;
        mTVTaxi.setTextColor(Color.BLACK);
        mTVTaxi.setTextSize(10);
        mTVTaxi.setText(mTaxiID);
        taxiIDIcon.setVisibility(View.VISIBLE);
        mIVTaxiLocation.setVisibility(View.VISIBLE);
        updateTaxiPosition();

    }

    /**
     * Result codes map to dialogs: 2 passenger arrived, 3 tracking limit reached, 5 too far, 6
     * taxi GPS offline. Polling stops, but the trail and marker stay on the map.
     */
    private synchronized void pauseTaxi(int result) {

        AlertDialog alert = null;
        if(result == 2) {
            alert = DialogAciton(dialogActionState.PASSENGER_ARRIVALS);
        } else if(result == 3) {
            alert = DialogAciton(dialogActionState.MONITOR_TIMEOUT);
        } else if(result == 5) {
            alert = DialogAciton(dialogActionState.DISTANCE_LIMIT);
        } else if(result == 6) {
            alert = DialogAciton(dialogActionState.GPS_OFFLINE);
        }
        alert.show();

        mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);
        mMapView.invalidate();
    }

    /**
     * Clears the shared SMS request, trail, marker and polling loop, and returns to NORMAL mode,
     * undoing everything a tracking session set.
     */
    private synchronized void hideTaxi() {

        isTaxiShowing = false;
        mTaxiTrackingCount = 0;
        TSUtility.getInstance().setSMSRequest(false);
        TSUtility.getInstance().setTelephoneRequest(null);
        TSUtility.getInstance().setTaxiIDRequest(null);

        mPath.clearPath();
        mTaxiLocation = null;
        mTaxiLocationOverlay.setLocation(null);
        mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);

        mTVTaxi.setTextSize(15);
        mTVTaxi.setText(Html.fromHtml(getResources().getString(R.string.timestamp_offline_text)));
        taxiIDIcon.setVisibility(View.GONE);
        mIVTaxiLocation.setVisibility(View.GONE);
        mUserMode = userMode.NORMAL;

        mMapView.invalidate();
    }

    /**
     * Each call starts one poll and queues the next in 15000 ms, so showTaxi starts a loop that
     * keeps running until the callback is removed.
     */
    private void updateTaxiPosition() {

        mTaxiDataAsync = new TaxiDataAsync();
        mTaxiDataAsync.execute();

        // Re-posts the update task, so the taxi position is refreshed every 15 seconds
        mTaxiUpdateHandler.postDelayed(updateTaxiTask, 15000);

    }

    private void setupEstateArea() {
        mEstateAreaOverlay = new EstateAreaOverlay(Color.BLACK, Color.parseColor("#C879FF"), this);
    }

    /**
     * Builds the traffic tile provider, its overlay and the timestamp label, and wipes traffic
     * tiles cached on disk so a new session does not show old traffic.
     */
    private void setTrafficTileProvider() {
        mTrafficUpdateHandler = new Handler();
        mTrafficTileProvider = new TrafficTileProvider(this);

        mTrafficTileProvider.setUseDataConnection(true);
        mTrafficTileProvider.clearTileCache();
        // In manual mode, once a request completes and none is pending, downloads are switched off
        // so tiles are not fetched again until the next refresh.
        mTrafficTileProvider.setTileRequestCompleteHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        if (!TSUtility.getInstance().getTrafficRefreshMode() && mTrafficTileProvider.isConcurrentHashMapEmpty()) {
                            mTrafficTileProvider.setUseDataConnection(false);
                            mTrafficTileProvider.clearConcurrentHashMap();
                        }
                        mMapView.invalidate();
                        break;
                    }
                }
            }
        });

        // Traffic tiles are 256 px PNGs for zoom levels 12 to 18.
        OnlineTileSourceBase tileSource = new TSTileSource("RTICTraffic", null, 12, 18, 256, ".png", "https://app.rtic-thai.info/apis/?api=tiles");
        mTrafficTileProvider.setTileSource(tileSource);

        mTrafficTilesOverlay = new TilesOverlay(mTrafficTileProvider, getBaseContext());
        mTrafficTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mTrafficTilesOverlay.setOvershootTileCache(2);

        TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/tiles/RTICTraffic");

        mTVTimestamp = (TextView) findViewById(R.id.timeStampText);

        mTVTimestamp.setText(Html.fromHtml("OFF"));
        // Tapping the timestamp toggles traffic. When shown, it wipes memory and disk tiles and
        // hides the layer. When hidden, it shows the layer, unless the package is expired, in
        // which case it greys the label and warns.
        mTVTimestamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTrafficTileProvider.setUseDataConnection(true);
                if (isTrafficShowing) {
                    mTrafficTileProvider.clearTileCache();
                    mTrafficTileProvider.clearConcurrentHashMap();
                    TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/tiles/RTICTraffic");
                    if (mGetTimeAsync != null) {
                        mGetTimeAsync.cancel(true);
                        mGetTimeAsync = null;
                    }
                    hideTraffic();
                } else {

                    if (mUsageStatus == TSUtility.Status.EXPIRE.getCode()) {
                        try {

                            mTVTimestamp.setTextColor(Color.GRAY);
                            makeToast(getResources().getString(R.string.package_expired_warning),Toast.LENGTH_SHORT);
                            hideTraffic();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        mTVTimestamp.setTextColor(Color.BLACK);
                        mTVTimestamp.setTextSize(10);
                        mTVTimestamp.setText(getResources().getString(R.string.timestamp_loading_text));
                        showTraffic();
                    }
                }
                mMapView.invalidate();
            }
        });

    }

    /**
     * Starts the image rotation. updateAdvertiseImage queues the following steps.
     */
    private synchronized void showAdvertiseImage() {

        updateAdvertiseImage();
    }

    private void updateAdvertiseImage() {

        // Cancels a fetch still in flight so an older image cannot replace a newer one.
        if (mGetAdvertiseImageAsync != null) {
            mGetAdvertiseImageAsync.cancel(true);
            mGetAdvertiseImageAsync = null;
        }

        mGetAdvertiseImageAsync = new GetAdvertiseImageAsync();
        mGetAdvertiseImageAsync.execute();

        // Re-posts itself, so the image refreshes every 15000 ms (15 seconds) until
        // hideAdvertiseImage removes the callback. A pending one is removed first, so showing the
        // ads again (onCreate, then every onResume) keeps a single refresh loop.
        mAdvertiseImageUpdateHandler.removeCallbacks(updateAdvertiseImageTask);
        mAdvertiseImageUpdateHandler.postDelayed(updateAdvertiseImageTask, 15000);
    }

    private synchronized void hideAdvertiseImage() {
        mAdvertiseImageUpdateHandler.removeCallbacks(updateAdvertiseImageTask);

        if (mGetAdvertiseImageAsync != null) {
            mGetAdvertiseImageAsync.cancel(true);
            mGetAdvertiseImageAsync = null;
        }
    }

    public void setAdvertiseText(String pMsg) {
        // Zero padding puts the placeholder text at the left. GetAdvertiseTextAsync later pads the
        // view for scrolling.
        mAdvertiseText.setPadding(0,0,0,0);
        mAdvertiseText.setText(pMsg);

    }

    /**
     * Shows a placeholder and starts the fetch loop.
     */
    private synchronized void showAdvertiseText() {

        setAdvertiseText("Loading");
        updateAdvertiseText();
    }

    private void updateAdvertiseText() {

        // Cancels an older fetch before starting the next one.
        if (mGetAdvertiseTextAsync != null) {
            mGetAdvertiseTextAsync.cancel(true);
            mGetAdvertiseTextAsync = null;
        }

        mGetAdvertiseTextAsync = new GetAdvertiseTextAsync();
        mGetAdvertiseTextAsync.execute();

        // Text advertisements refresh every 120000 ms (2 minutes) until hideAdvertiseText removes
        // the callback. A pending one is removed first, so a single refresh loop runs.
        mAdvertiseTextUpdateHandler.removeCallbacks(updateAdvertiseTextTask);
        mAdvertiseTextUpdateHandler.postDelayed(updateAdvertiseTextTask, 120000);
    }

    /**
     * Stops both the 10 ms scroll and the 2 minute fetch loop and cancels any fetch in flight.
     */
    private synchronized void hideAdvertiseText() {

        mTextAdsMovingHandler.removeCallbacks(moveTextTask);
        mAdvertiseTextUpdateHandler.removeCallbacks(updateAdvertiseTextTask);

        if (mGetAdvertiseTextAsync != null) {
            mGetAdvertiseTextAsync.cancel(true);
            mGetAdvertiseTextAsync = null;
        }
    }

    /**
     * Converts the remaining seconds to days and hours. 200000 s gives 2 days (172800 s) plus
     * 27200 / 3600 = 7 h, shown as "2D 7hr". Only a zero remainder sets EXPIRE. The status is also
     * written to TSUtility, where GetTimestampAsync reads it.
     */
    private void setTime(String pExpireDate) {

        long remainEpoch = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);

        if (remainEpoch != 0) {
            mUsageStatus = TSUtility.Status.NOT_EXPIRE.getCode();
            TSUtility.getInstance().setIDStatus(mUsageStatus);
            int remainDay = (int) (remainEpoch / 86400L);
            int remainHour = (int) ((remainEpoch % 86400L) / 3600L);
            String dayStr = String.valueOf(remainDay);
            String hourStr = String.valueOf(remainHour);
            if (mExpTextView != null) {
                mExpTextView.setText(dayStr + "D" + " " +hourStr + "hr");
            }
        } else {
            mUsageStatus = TSUtility.Status.EXPIRE.getCode();
            TSUtility.getInstance().setIDStatus(mUsageStatus);
            if (mExpTextView != null) {
                mExpTextView.setText(getResources().getString(R.string.package_expired));
            }
        }
    }

    private void warningToast(String pExpireDate) {

        long remainEpoch = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);

        // Warns when between 1 s and 86400 s (24 × 60 × 60) remain.
        if (remainEpoch > 0 && remainEpoch <= 24*60*60) {
            makeToast(getResources().getString(R.string.less_than_24hr_warning),Toast.LENGTH_LONG);
        }
    }

    /**
     * Rechecks Wi-Fi and mobile on every connectivity broadcast and shows the problem button only
     * when neither is connected.
     */
    public void registerNetworkConnectionReceiver() {

        mNetworkIntentReceiver  = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final android.net.NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A device without the radio (e.g. a Wi-Fi-only tablet) has no info for its type.
                boolean isWifiConn = wifi != null && wifi.isConnected();
                boolean isMobileConn = mobile != null && mobile.isConnected();

                if(!isWifiConn && !isMobileConn) {
                    makeToast(getResources().getString(R.string.network_problem_warning),Toast.LENGTH_LONG);
                    mIVProblem.setVisibility(View.VISIBLE);

                } else {
                    mIVProblem.setVisibility(View.GONE);
                }
            }
        };
        registerReceiver(mNetworkIntentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    
    // Recieve the message from notification service
    public void registerNewMessageReceiver() {
		mGCMMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	getSupportActionBar().setLogo(R.drawable.app_icon_warning);
		    	mNotificationMessage = intent.getStringExtra("msg");
		    	notification();
		    	// Start an alert dialog
		    	if(!isFinishing()) {
                	AlertDialog alertdialog = DialogAciton(dialogActionState.SHOW_NOTIFICATION_MESSAGE);
                	alertdialog.show();
	            }	    			    	    	
		    }
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mGCMMessageReceiver, new IntentFilter("imobile-msg")); 
		if(TSUtility.getInstance().getNewMessage()){
			getSupportActionBar().setLogo(R.drawable.app_icon_warning);
		}
    }
    
    /**
     * Despite its name this registers nothing. It offers the REQUEST_SHARE dialog when TSUtility
     * holds a pending share request and no tracking is active.
     */
    public void registerSMSResponseReceiver() {
		if(mUserMode == userMode.NORMAL && TSUtility.getInstance().getSMSRequest()){
			AlertDialog alertdialog = DialogAciton(dialogActionState.REQUEST_SHARE);
	        alertdialog.show();
		}
		
    }
    
    // Taxi sharing - select a contact to share the taxi with
    private void contactDialog() {
		makeToast(getResources().getString(R.string.select_contact_to_share_taxi), Toast.LENGTH_LONG);
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, REQUEST_CONTACTPICKER);
	}
	
	/**
	 * The last path segment of the picked URI is the phone row's _ID. The query reads its number,
	 * and a non-empty number leads to the share confirmation dialog.
	 */
	@Override protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// The request code must match the one passed to startActivityForResult in contactDialog.
		switch (reqCode) {
		  case REQUEST_CONTACTPICKER : {
		    if (resultCode == Activity.RESULT_OK) {
		      Uri contactData = data.getData();
		      String id = contactData.getLastPathSegment();
		      Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		      ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[] {id}, null);
		      startManagingCursor(cursorPhone);
		      Boolean find = cursorPhone.moveToFirst();
		      int phoneIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		      String temp = "";
		      // The loop keeps the number from the last row returned, which is an empty string
		      // when no row matched.
		      while(find){
		    	  temp = cursorPhone.getString(phoneIndex).trim();	    	  
		    	  find = cursorPhone.moveToNext();
		      }
		      stopManagingCursor(cursorPhone);
		      cursorPhone.close();
			  if(!temp.equals("")){
			  		mTelephoneRequest = temp;
					AlertDialog alertdialog = DialogAciton(dialogActionState.SHARE_CONFIRM);
			        alertdialog.show();
			  }    	
		    }
		    break;
		  }
		}
	}
	
	// Send sms to a contact
    public void sendSMS(String telephone, String msg) {
    	SmsManager sm = SmsManager.getDefault();
    	sm.sendTextMessage(telephone, null, msg, null, null);
   	}
	
	// Dialog customization
	private AlertDialog DialogAciton(dialogActionState pOptions){
    	final AlertDialog alert = new AlertDialog.Builder(this).create();    	
    	alert.setIcon(android.R.drawable.ic_dialog_alert);
    	alert.setTitle(getResources().getString(R.string.infodialog_title));
        switch (pOptions){
        case SHOW_TUTORIAL:
    	    View checkboxLayout = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_checkbox, null);
    	    alert.setView(checkboxLayout);
    	    		        			        				        		
    		TextView tv = (TextView) checkboxLayout.findViewById(R.id.custom_message);
    		tv.setText(getResources().getString(R.string.welcome_text));
    		
    		CheckBox agreeCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.custom_checkbox);
     		agreeCheckBox.setText(getResources().getString(R.string.do_not_show_again_text));
     		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
 				@Override
 				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 					TSUtility.getInstance().setDisablePopupTutorial(isChecked);
 				}
 			});
    		    		
         	alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
					// Sends message 0 to the handler set through setDirectionHandler, then opens
					// the sliding menu.
					mCursorHandler.sendEmptyMessage(0);
					mSlidingmenu.toggle();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
					// do nothing
            	}
            });
            break;
        case EXPIRE_WARNING:
        	alert.setMessage(getResources().getString(R.string.package_expired_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		Intent buyIntent = new Intent(Map.this, Registration.class);
            		startActivity(buyIntent);
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.notnow_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case SHOW_NOTIFICATION_MESSAGE:
        	// Linkify turns web addresses, phone numbers and emails in the message into links. The
        	// LinkMovementMethod set below makes them tappable.
        	SpannableString stMyWeb = new SpannableString(mNotificationMessage);
            Linkify.addLinks(stMyWeb , Linkify.ALL ); 
            View checkboxLayout1 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_dialog, null);
            alert.setView(checkboxLayout1);
        	TextView tv1 = (TextView) checkboxLayout1.findViewById(R.id.custom_message);            	
            tv1.setText(stMyWeb);
            tv1.setTextSize(15.f);
            tv1.setTextColor(Color.WHITE);
	        alert.setCancelable(true);
	        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();								  
				}
	        });
	      	tv1.setMovementMethod(LinkMovementMethod.getInstance());
	      	break;
        case ENABLE_GPS_ALERT:
        	alert.setMessage(getResources().getString(R.string.mylocation_function_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case AUTO_REFRESH_TRAFFIC:
            View checkboxLayout2 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_checkbox, null);
            alert.setView(checkboxLayout2);
        	TextView tv2 = (TextView) checkboxLayout2.findViewById(R.id.custom_message);
        	// The text matches the toggle's state after the click that opened this dialog.
        	if(mRefreshToggle.isChecked()){
        		tv2.setText(getResources().getString(R.string.auto_update_traffic_enable));
        	}else{
        		tv2.setText(getResources().getString(R.string.auto_update_traffic_disable));
        	}
        	
        	CheckBox agreeCheckBox2 = (CheckBox) checkboxLayout2.findViewById(R.id.custom_checkbox);
        	agreeCheckBox2.setText(getResources().getString(R.string.do_not_show_again_text));
         	agreeCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
     			@Override
     			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
     				TSUtility.getInstance().setDisablePopupTrafficRefresh(isChecked);
     			}
     		});
         	
        	alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		
            	}	    			    				    			    	
            });
            break;
        // Asks for a taxi ID behind a confirmation checkbox. The OK button starts disabled and is
        // enabled only while the box is checked.
        case SHOW_TAXI:
        	View checkboxLayout3 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.dialog_taxi, null);
            alert.setView(checkboxLayout3);
            tv = (TextView) checkboxLayout3.findViewById(R.id.custom_message);
            tv.setText(getResources().getString(R.string.show_taxi_condition_info));
            
            // setup a dialog window
            final EditText enterTaxiID = (EditText) checkboxLayout3.findViewById(R.id.custom_edittext);
            CheckBox agreeCheckBox3 = (CheckBox) checkboxLayout3.findViewById(R.id.custom_checkbox);
             
            agreeCheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
				}
			});
            
            alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// The entered text is sent to the server's taxi search, and the matches come
            		// back through showListTaxi.
            		mTaxiID = enterTaxiID.getText().toString();
            		mGetListTaxiAsync = new GetListTaxiAsync();
            		mGetListTaxiAsync.execute();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            
            // Buttons exist only once the dialog is shown, so OK is disabled in onShow rather than
            // here.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(false);
                }
            });
            break;
        case CANCEL_SHOW_TAXI:
        	alert.setMessage(getResources().getString(R.string.cancel_taxi_tracking_message));
        	alert.setCancelable(false);
        	// Cancels a running poll, clears the tracking state and returns to following the
        	// user's location.
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		if(mTaxiDataAsync != null){
            			mTaxiDataAsync.cancel(true);
                		mTaxiDataAsync = null;
            		}
            		hideTaxi();
            		mMyLocationOverlay.enableFollowLocation();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.exit_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case PASSENGER_ARRIVALS:
		      	// When viewing a shared taxi, the message names the sharer by contact name, or by
		      	// number if the contact is unknown.
		      	if(mUserMode == userMode.VIEWER){
					String contactName = TSUtility.getInstance().getContactName(TSUtility.getInstance().getTelephoneRequest());
					String finishTrackingMessage = "";
					if(contactName.equals("")){
						finishTrackingMessage = TSUtility.getInstance().getTelephoneRequest() + " " + getResources().getString(R.string.finish_taxi_tracking_message);
					}else{
						finishTrackingMessage = contactName + " " + getResources().getString(R.string.finish_taxi_tracking_message);
					}
					alert.setMessage(finishTrackingMessage);
		      	}else{
		      		alert.setMessage(getResources().getString(R.string.finish_taxi_tracking_message));
		      	}
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case MONITOR_TIMEOUT:
        	alert.setMessage(getResources().getString(R.string.taxi_tracking_timeout));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case DISTANCE_LIMIT:
        	alert.setMessage(getResources().getString(R.string.taxi_distance_limit_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case GPS_OFFLINE:
        	alert.setMessage(getResources().getString(R.string.taxi_gps_offline_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
        	break;
        case SHARE_LOCATION_SMS:
        	View checkboxLayout4 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_dialog, null);
        	alert.setView(checkboxLayout4);        	
        	tv = (TextView) checkboxLayout4.findViewById(R.id.custom_message);
        	tv.setText(getResources().getString(R.string.taxi_sharing_info));
            
            alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					contactDialog();								  
				}
	        });
	        
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();								  
				}
	        });       
            break;
        case REQUEST_SHARE:
        	// Built from the requester's number and taxi ID stored in TSUtility, using the contact
        	// name when one is found.
        	String contactName = TSUtility.getInstance().getContactName(TSUtility.getInstance().getTelephoneRequest());
        	String alertMessage = "";
        	if(contactName.equals("")){
        		alertMessage = TSUtility.getInstance().getTelephoneRequest() + " " + getResources().getString(R.string.taxi_request_heading_message) + " " + TSUtility.getInstance().getTaxiIDRequest() + "\n" + getResources().getString(R.string.taxi_request_ending_message);
        	}else{
        		alertMessage = contactName + " " + getResources().getString(R.string.taxi_request_heading_message) + " " + TSUtility.getInstance().getTaxiIDRequest() + "\n" + getResources().getString(R.string.taxi_request_ending_message);
        	}
        	alert.setMessage(alertMessage);
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Accepting tracks the shared taxi in VIEWER mode, in which polls send no
            		// location of this phone.
            		mTelephoneRequest = TSUtility.getInstance().getTelephoneRequest();
                	mTaxiID = TSUtility.getInstance().getTaxiIDRequest();
                	mTVTaxi.setText(Html.fromHtml(getResources().getString(R.string.taxi_loading_text)));
                	mTVTaxi.setTextSize(10.f);
                	taxiIDIcon.setVisibility(View.VISIBLE);            		
                	mTaxiDataAsync = new TaxiDataAsync(userMode.VIEWER);
        			mTaxiDataAsync.execute();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                	// Declining clears the stored request so it is not offered again.
                	TSUtility.getInstance().setSMSRequest(false);
                	TSUtility.getInstance().setTelephoneRequest(null);
                	TSUtility.getInstance().setTaxiIDRequest(null);
            		dialog.cancel();                	
            	}
            });
        	break;   	
        case SHARE_CONFIRM:
        	String name = TSUtility.getInstance().getContactName(mTelephoneRequest);
        	String md = "";
        	if(name.equals("")){
        		md = getResources().getString(R.string.taxi_sharing_confirm_message) + " " + mTelephoneRequest;
        	}else{
        		md = getResources().getString(R.string.taxi_sharing_confirm_message) + " " + name;
        	}	
        	alert.setMessage(md);
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {                	
            		sendSMS(mTelephoneRequest, "TSQI://" + mTaxiID);
					makeToast(getResources().getString(R.string.sms_sending_message), Toast.LENGTH_LONG);
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
        	break;
        // Restarts the app through the splash screen to rebuild the lost package data.
        case MEMORY_CLEAR:
        	alert.setMessage(getResources().getString(R.string.cannot_specify_current_package));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                	finish();
                	Intent mIntent = new Intent(Map.this, SplashScreen.class);
                	startActivity(mIntent);
            	}	    			    				    			    	
            });
            break;   
        case EXIT:
        	alert.setMessage(getResources().getString(R.string.exit_application_message));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Clears any pending share request before closing, as onBackPressed does.
            		TSUtility.getInstance().setSMSRequest(false);
                	TSUtility.getInstance().setTelephoneRequest(null);
                	TSUtility.getInstance().setTaxiIDRequest(null);
                	finish();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        default: break;
        }
        return alert;
    }

    /**
     * Handler protocol for all list fragments: what 0 carries the new list in obj and rebuilds the
     * markers, what 1 carries a 1-based list position in arg1 and opens that marker's bubble, and
     * any other value reports an enable-status change.
     */
    private void setupWongnaiListView()
    {
        wongnaiFragment = WongnaiListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Wongnai> wongnai = (ArrayList<Wongnai>) msg.obj;
                            setupPOIWongnaiOverlay(wongnai);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mWongnaiInfoBubble.isOpen())
                                mWongnaiInfoBubble.close();
                            // arg1 is 1-based, so list position 3 opens the item at index 2.
                            sWongnaiItem[msg.arg1 - 1].showBubble(mWongnaiInfoBubble, mMapView);
                        }
                        else
                        {
                            // Keeps the option page and the refresh button in step with the new
                            // enable status.
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list. The data here is the bonuspack POI type.
     */
    private void setupWikiListView()
    {
        wikiFragment = WikiListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<POI> poi = (ArrayList<POI>) msg.obj;
                            setupPOIWikiOverlay(poi);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mWikiInfoBubble.isOpen())
                                mWikiInfoBubble.close();
                            sWikiItem[msg.arg1 - 1].showBubble(mWikiInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list, for junction markers.
     */
    private void setupJunctionListView()
    {
        junctionFragment = JunctionListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Junction> junction = (ArrayList<Junction>) msg.obj;
                            setupPOIJunctionOverlay(junction);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mJunctionInfoBubble.isOpen())
                                mJunctionInfoBubble.close();
                            sJunctionItem[msg.arg1 - 1].showBubble(mJunctionInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Adds a separate case: what 2 is a plain status change, and any other value also warns that
     * the camera is inactive.
     */
    private void setupCCTVListView()
    {
        cctvFragment = CCTVListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<CCTV> cctv = (ArrayList<CCTV>) msg.obj;
                            setupPOICCTVOverlay(cctv);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mCCTVInfoBubble.isOpen())
                                mCCTVInfoBubble.close();
                            sCCTVItem[msg.arg1 - 1].showBubble(mCCTVInfoBubble, mMapView);
                        }
                        else if(msg.what == 2)
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }

                            makeToast(getResources().getString(R.string.cctv_inactive_warning)
                                    , Toast.LENGTH_LONG);
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list. Rebuilding estates also redraws their boundary areas.
     */
    private void setupEstateListView()
    {
        estateFragment = EstateListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<com.eltania.tsquare.imobile.poi.Estate> estate
                                    = (ArrayList<com.eltania.tsquare.imobile.poi.Estate>) msg.obj;
                            setupPOIEstateOverlay(estate);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mEstateInfoBubble.isOpen())
                                mEstateInfoBubble.close();
                            sEstateItem[msg.arg1 - 1].showBubble(mEstateInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list, for E85 stations.
     */
    private void setupGasolineE85ListView()
    {
        gasolineE85Fragment = GasolineE85ListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = (ArrayList<Gasoline>) msg.obj;
                            setupPOIGasolineE85Overlay(gasoline);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mGasolineE85InfoBubble.isOpen())
                                mGasolineE85InfoBubble.close();
                            sGasolineE85Item[msg.arg1 - 1].showBubble(mGasolineE85InfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list, for LPG stations.
     */
    private void setupGasolineLPGListView()
    {
        gasolineLPGFragment = GasolineLPGListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = (ArrayList<Gasoline>) msg.obj;
                            setupPOIGasolineLPGOverlay(gasoline);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mGasolineLPGInfoBubble.isOpen())
                                mGasolineLPGInfoBubble.close();
                            sGasolineLPGItem[msg.arg1 - 1].showBubble(mGasolineLPGInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list, for NGV stations.
     */
    private void setupGasolineNGVListView()
    {
        gasolineNGVFragment = GasolineNGVListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = (ArrayList<Gasoline>) msg.obj;
                            setupPOIGasolineNGVOverlay(gasoline);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mGasolineNGVInfoBubble.isOpen())
                                mGasolineNGVInfoBubble.close();
                            sGasolineNGVItem[msg.arg1 - 1].showBubble(mGasolineNGVInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same protocol as the Wongnai list, for parking markers.
     */
    private void setupParkingListView()
    {
        parkingFragment = ParkingListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Parking> parking = (ArrayList<Parking>) msg.obj;
                            setupPOIParkingOverlay(parking);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mParkingInfoBubble.isOpen())
                                mParkingInfoBubble.close();
                            sParkingItem[msg.arg1 - 1].showBubble(mParkingInfoBubble, mMapView);
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Like the CCTV list: what 2 is a plain status change, and any other value also warns that no
     * events were found.
     */
    private void setupEventListView()
    {
        eventFragment = EventListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Event> event = (ArrayList<Event>) msg.obj;
                            setupPOIEventOverlay(event);
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            if(mEventInfoBubble.isOpen())
                                mEventInfoBubble.close();
                            sEventItem[msg.arg1 - 1].showBubble(mEventInfoBubble, mMapView);
                        }
                        else if(msg.what == 2)
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }
                        }
                        else
                        {
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                mRefreshPOI.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                mRefreshPOI.setVisibility(View.INVISIBLE);
                            }

                            makeToast(getResources().getString(R.string.no_event_warning)
                                    , Toast.LENGTH_LONG);
                        }
                    }
                }
        );
    }

    /**
     * what 0 to 9 names the toggled category in pager order: Wongnai, Wiki, Junction, CCTV,
     * Estate, E85, LPG, NGV, Parking, Event. The matching fragment refreshes its status, and
     * disabling clears that category's markers, plus the boundary areas for estates.
     */
    private void setupPOIOptionListView()
    {
        poioptionFragment = POIOption.newInstance(mMapView, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == 0)
                {
                    if(wongnaiFragment != null)
                    {
                        wongnaiFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getWongnaiEnable())
                    {
                        mPOIWongnaiOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 1)
                {
                    if(wikiFragment != null)
                    {
                        wikiFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getWikiEnable())
                    {
                        mPOIWikiOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 2)
                {
                    if(junctionFragment != null)
                    {
                        junctionFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getJunctionEnable())
                    {
                        mPOIJunctionOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 3)
                {
                    if(cctvFragment != null)
                    {
                        cctvFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getCCTVEnable())
                    {
                        mPOICCTVOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 4)
                {
                    if(estateFragment != null)
                    {
                        estateFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getEstateEnable())
                    {
                        mPOIEstateOverlay.removeAllItems();
                        mEstateAreaOverlay.clearPath();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 5)
                {
                    if(gasolineE85Fragment != null)
                    {
                        gasolineE85Fragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getGasolineE85Enable())
                    {
                        mPOIGasolineE85Overlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 6)
                {
                    if(gasolineLPGFragment != null)
                    {
                        gasolineLPGFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getGasolineLPGEnable())
                    {
                        mPOIGasolineLPGOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 7)
                {
                    if(gasolineNGVFragment != null)
                    {
                        gasolineNGVFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getGasolineNGVEnable())
                    {
                        mPOIGasolineNGVOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 8)
                {
                    if(parkingFragment != null)
                    {
                        parkingFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getParkingEnable())
                    {
                        mPOIParkingOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }
                else if(msg.what == 9)
                {
                    if(eventFragment != null)
                    {
                        eventFragment.updateStatus();
                    }
                    if(!TSUtility.getInstance().getEventEnable())
                    {
                        mPOIEventOverlay.removeAllItems();
                        mMapView.invalidate();
                    }
                }

                // refresh button
                if(getStatusAllPOI())
                {
                    mRefreshPOI.setVisibility(View.VISIBLE);
                }
                else
                {
                    mRefreshPOI.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Removes every managed overlay and re-adds them in a fixed order. Later entries draw on top,
     * so traffic sits lowest and the user's location highest. Any overlay replaced elsewhere only
     * shows on the map after this runs.
     */
    private void fixOverlayOrder() {
        //remove all overlay first to ensure the order
        if (isTrafficShowing) //Traffic overlay
            mMapView.getOverlays().remove(mTrafficTilesOverlay);
        mMapView.getOverlays().remove(mMapLabelOverlay);
        mMapView.getOverlays().remove(mEstateAreaOverlay);
        mMapView.getOverlays().remove(mPath);
        mMapView.getOverlays().remove(mMyLocationOverlay);
        mMapView.getOverlays().remove(mTaxiLocationOverlay);
        mMapView.getOverlays().remove(mPOIWongnaiOverlay);
        mMapView.getOverlays().remove(mPOIWikiOverlay);
        mMapView.getOverlays().remove(mPOIJunctionOverlay);
        mMapView.getOverlays().remove(mPOICCTVOverlay);
        mMapView.getOverlays().remove(mPOIEstateOverlay);
        mMapView.getOverlays().remove(mPOIGasolineE85Overlay);
        mMapView.getOverlays().remove(mPOIGasolineLPGOverlay);
        mMapView.getOverlays().remove(mPOIGasolineNGVOverlay);
        mMapView.getOverlays().remove(mPOIParkingOverlay);
        mMapView.getOverlays().remove(mPOIEventOverlay);
        mMapView.getOverlays().remove(mNearTaxiOverlay);

        // Traffic is re-added only while shown and not expired, so an expired status from setTime
        // keeps the layer off even when the flag is set.
        if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode() && isTrafficShowing) //Traffic overlay
            mMapView.getOverlays().add(mTrafficTilesOverlay);
        mMapView.getOverlays().add(mMapLabelOverlay);
        mMapView.getOverlays().add(mEstateAreaOverlay);
        mMapView.getOverlays().add(mPath);
        mMapView.getOverlays().add(mPOIWongnaiOverlay);
        mMapView.getOverlays().add(mPOIWikiOverlay);
        mMapView.getOverlays().add(mPOIJunctionOverlay);
        mMapView.getOverlays().add(mPOICCTVOverlay);
        mMapView.getOverlays().add(mPOIEstateOverlay);
        mMapView.getOverlays().add(mPOIGasolineE85Overlay);
        mMapView.getOverlays().add(mPOIGasolineLPGOverlay);
        mMapView.getOverlays().add(mPOIGasolineNGVOverlay);
        mMapView.getOverlays().add(mPOIParkingOverlay);
        mMapView.getOverlays().add(mPOIEventOverlay);
        if (mNearTaxiOverlay != null)
            mMapView.getOverlays().add(mNearTaxiOverlay);
        mMapView.getOverlays().add(mTaxiLocationOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);
    }
    /**
     * Shows, hides and starts the ad bars from the two preferences, and raises the sliding panel
     * above whichever bars are visible: 80 dp for both, 50 dp for the image only, 30 dp for text
     * only, 0 for none. At density 2.0, 80 dp is 160 px.
     */
    private void showAdsBasedOnPrefs() {
        LinearLayout adsImageLayout = (LinearLayout) findViewById(R.id.adsImageLayout);
        HorizontalScrollView adsTextLayout = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
        SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) slidingUpPanelLayout.getLayoutParams();
        RelativeLayout.LayoutParams adsImglp = (RelativeLayout.LayoutParams) adsImageLayout.getLayoutParams();

        int adsImgBottom_margin;
        int mapBottom_margin;
        int bottom_margin;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean adsImageVisible = prefs.getBoolean("advertiseImage", true);
        boolean adsTextVisible = prefs.getBoolean("advertiseText", true);

        if(adsImageVisible && adsTextVisible) {
            adsImageLayout.setVisibility(View.VISIBLE);
            adsTextLayout.setVisibility(View.VISIBLE);
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mapBottom_margin = (int) (80.0F * getResources().getDisplayMetrics().density);
            } else {
                mapBottom_margin = (int) (80.0F * getResources().getDisplayMetrics().density);
            }
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, mapBottom_margin);
            // With both bars visible, the image bar sits 30 dp up, leaving room for the text bar
            // below it.
            adsImgBottom_margin = (int) (30.0F * getResources().getDisplayMetrics().density);
            adsImglp.setMargins(adsImglp.leftMargin, adsImglp.topMargin, adsImglp.rightMargin, adsImgBottom_margin);
            showAdvertiseImage();
            showAdvertiseText();
        }else if(adsImageVisible && !adsTextVisible) {
            adsImageLayout.setVisibility(View.VISIBLE);
            adsTextLayout.setVisibility(View.GONE);
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                bottom_margin = (int) (50.0F * getResources().getDisplayMetrics().density);
            } else {
                bottom_margin = (int) (50.0F * getResources().getDisplayMetrics().density);
            }
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, bottom_margin);
            adsImglp.setMargins(adsImglp.leftMargin, adsImglp.topMargin, adsImglp.rightMargin, 0);
            showAdvertiseImage();
            hideAdvertiseText();
        }else if(!adsImageVisible && adsTextVisible) {
            adsImageLayout.setVisibility(View.GONE);
            adsTextLayout.setVisibility(View.VISIBLE);
            bottom_margin = (int) (30.0F * getResources().getDisplayMetrics().density);
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, bottom_margin);
            hideAdvertiseImage();
            showAdvertiseText();
        }else {
            adsImageLayout.setVisibility(View.GONE);
            adsTextLayout.setVisibility(View.GONE);
            bottom_margin = 0;
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, bottom_margin);
            hideAdvertiseImage();
            hideAdvertiseText();
        }
        slidingUpPanelLayout.setLayoutParams(llp);
    }

    //---<Add POI Symbol to map>---
    public void setupPOIWongnaiOverlay(ArrayList<Wongnai> pPOIWongnai) {
        sWongnaiItem = new ExtendedOverlayItem[pPOIWongnai.size()];
        mPOIWongnaiOverlay.removeAllItems();
        for (int i = 0; i < pPOIWongnai.size(); i++) {
            ExtendedOverlayItem wongnaiItem = new ExtendedOverlayItem(pPOIWongnai.get(i).name,
                    pPOIWongnai.get(i).catagory, new GeoPoint(pPOIWongnai.get(i).latitude, pPOIWongnai.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mRate = pPOIWongnai.get(i).rate;
            poi.mDistance = pPOIWongnai.get(i).distance;
            poi.mUrl = pPOIWongnai.get(i).url;
            poi.mThumbnailPath = pPOIWongnai.get(i).thumbnail;

            sWongnaiItem[i] = wongnaiItem;
            sWongnaiItem[i].setMarker(getResources().getDrawable(R.drawable.poi_wongnai));
            sWongnaiItem[i].setRelatedObject(poi);
            mPOIWongnaiOverlay.addItem(sWongnaiItem[i]);
        }
    }

    public void setupPOIWikiOverlay(ArrayList<POI> pPOIWiki) {
        sWikiItem = new ExtendedOverlayItem[pPOIWiki.size()];
        mPOIWikiOverlay.removeAllItems();
        for (int i = 0; i < pPOIWiki.size(); i++) {
            ExtendedOverlayItem wikiItem = new ExtendedOverlayItem(pPOIWiki.get(i).mType, "", pPOIWiki.get(i).mLocation, this);

            POI poi = new POI(0);
            // A distance of 1.25 here becomes 1250.0.
            poi.mDistance = pPOIWiki.get(i).mDistance * 1000.0; //Convert to Meter
            poi.mUrl = pPOIWiki.get(i).mUrl;
            poi.mThumbnailPath = pPOIWiki.get(i).mThumbnailPath;

            sWikiItem[i] = wikiItem;
            sWikiItem[i].setMarker(getResources().getDrawable(R.drawable.poi_wiki));
            sWikiItem[i].setRelatedObject(poi);
            mPOIWikiOverlay.addItem(sWikiItem[i]);
        }
    }

    public void setupPOIJunctionOverlay(ArrayList<Junction> pPOIJunction) {
        sJunctionItem = new ExtendedOverlayItem[pPOIJunction.size()];
        mPOIJunctionOverlay.removeAllItems();
        for (int i = 0; i < pPOIJunction.size(); i++) {
            ExtendedOverlayItem junctionItem = new ExtendedOverlayItem(pPOIJunction.get(i).name,
                    "", new GeoPoint(pPOIJunction.get(i).latitude, pPOIJunction.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIJunction.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIJunction.get(i).latitude, pPOIJunction.get(i).longitude);
            poi.mThumbnailPath = "";

            sJunctionItem[i] = junctionItem;
            sJunctionItem[i].setMarker(getResources().getDrawable(R.drawable.poi_junction));
            sJunctionItem[i].setRelatedObject(poi);
            mPOIJunctionOverlay.addItem(sJunctionItem[i]);
        }
    }

    public void setupPOICCTVOverlay(ArrayList<CCTV> pPOIcctv) {
        sCCTVItem = new ExtendedOverlayItem[pPOIcctv.size()];
        mPOICCTVOverlay.removeAllItems();
        for (int i = 0; i < pPOIcctv.size(); i++) {
            ExtendedOverlayItem cctvItem = new ExtendedOverlayItem(pPOIcctv.get(i).name, "", new GeoPoint(pPOIcctv.get(i).latitude, pPOIcctv.get(i).longitude), this);

            // The camera list field is stored as the POI link for the CCTV bubble.
            POI poi = new POI(0, true);
            poi.mType = pPOIcctv.get(i).name;
            poi.mDistance = pPOIcctv.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIcctv.get(i).latitude, pPOIcctv.get(i).longitude);
            poi.mUrl = pPOIcctv.get(i).list;
            poi.mThumbnailPath = pPOIcctv.get(i).thumbnail;

            sCCTVItem[i] = cctvItem;
            sCCTVItem[i].setMarker(getResources().getDrawable(R.drawable.poi_cctv));
            sCCTVItem[i].setRelatedObject(poi);
            mPOICCTVOverlay.addItem(sCCTVItem[i]);
        }
    }

    public void setupPOIEstateOverlay(ArrayList<com.eltania.tsquare.imobile.poi.Estate> pPOIestate) {
        sEstateItem = new ExtendedOverlayItem[pPOIestate.size()];
        mPOIEstateOverlay.removeAllItems();
        for (int i = 0; i < pPOIestate.size(); i++) {
            ExtendedOverlayItem estateItem = new ExtendedOverlayItem(pPOIestate.get(i).name, "",
                    new GeoPoint(pPOIestate.get(i).latitude, pPOIestate.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIestate.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIestate.get(i).latitude, pPOIestate.get(i).longitude);
            poi.mThumbnailPath = "";

            sEstateItem[i] = estateItem;
            sEstateItem[i].setMarker(getResources().getDrawable(R.drawable.poi_estate));
            sEstateItem[i].setRelatedObject(poi);
            mPOIEstateOverlay.addItem(sEstateItem[i]);
        }

        //Update Estate Area
        mEstateAreaOverlay.clearPath();
        for (int i = 0; i < pPOIestate.size(); i++) {
            ArrayList<GeoPoint> coordinate_temp = pPOIestate.get(i).coordinate;
            for (int j = 0; j < coordinate_temp.size(); j++) {
                mEstateAreaOverlay.addPoint(pPOIestate.get(i).name, coordinate_temp.get(j));
            }
        }
    }

    public void setupPOIGasolineE85Overlay(ArrayList<Gasoline> pPOIgasoline) {
        sGasolineE85Item = new ExtendedOverlayItem[pPOIgasoline.size()];
        mPOIGasolineE85Overlay.removeAllItems();
        for (int i = 0; i < pPOIgasoline.size(); i++) {
            ExtendedOverlayItem gasolineItem = new ExtendedOverlayItem(pPOIgasoline.get(i).name, pPOIgasoline.get(i).description,
                    new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIgasoline.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude);
            poi.mThumbnailPath = pPOIgasoline.get(i).thumbnail;

            sGasolineE85Item[i] = gasolineItem;
            sGasolineE85Item[i].setMarker(getResources().getDrawable(R.drawable.poi_gasoline_e85));
            sGasolineE85Item[i].setRelatedObject(poi);
            mPOIGasolineE85Overlay.addItem(sGasolineE85Item[i]);
        }
    }

    public void setupPOIGasolineLPGOverlay(ArrayList<Gasoline> pPOIgasoline) {
        sGasolineLPGItem = new ExtendedOverlayItem[pPOIgasoline.size()];
        mPOIGasolineLPGOverlay.removeAllItems();
        for (int i = 0; i < pPOIgasoline.size(); i++) {
            ExtendedOverlayItem gasolineItem = new ExtendedOverlayItem(pPOIgasoline.get(i).name, pPOIgasoline.get(i).description,
                    new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIgasoline.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude);
            poi.mThumbnailPath = pPOIgasoline.get(i).thumbnail;

            sGasolineLPGItem[i] = gasolineItem;
            sGasolineLPGItem[i].setMarker(getResources().getDrawable(R.drawable.poi_gasoline_lpg));
            sGasolineLPGItem[i].setRelatedObject(poi);
            mPOIGasolineLPGOverlay.addItem(sGasolineLPGItem[i]);
        }
    }

    public void setupPOIGasolineNGVOverlay(ArrayList<Gasoline> pPOIgasoline) {
        sGasolineNGVItem = new ExtendedOverlayItem[pPOIgasoline.size()];
        mPOIGasolineNGVOverlay.removeAllItems();
        for (int i = 0; i < pPOIgasoline.size(); i++) {
            ExtendedOverlayItem gasolineItem = new ExtendedOverlayItem(pPOIgasoline.get(i).name, pPOIgasoline.get(i).description,
                    new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIgasoline.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIgasoline.get(i).latitude, pPOIgasoline.get(i).longitude);
            poi.mThumbnailPath = pPOIgasoline.get(i).thumbnail;

            sGasolineNGVItem[i] = gasolineItem;
            sGasolineNGVItem[i].setMarker(getResources().getDrawable(R.drawable.poi_gasoline_ngv));
            sGasolineNGVItem[i].setRelatedObject(poi);
            mPOIGasolineNGVOverlay.addItem(sGasolineNGVItem[i]);
        }
    }

    public void setupPOIParkingOverlay(ArrayList<Parking> pPOIparking) {
        sParkingItem = new ExtendedOverlayItem[pPOIparking.size()];
        mPOIParkingOverlay.removeAllItems();
        for (int i = 0; i < pPOIparking.size(); i++) {
            String content;
            // Thai labels are used when the language is "th". Every other language, Japanese
            // included, gets the English labels.
            if("th".equals(TSUtility.getInstance().getLanguage())){
                content = "เวลา : " + pPOIparking.get(i).operation_hour+"\nจำนวนที่จอดรถ : " + pPOIparking.get(i).parking_lot + "\nค่าจอดรถ :\n" + pPOIparking.get(i).parking_fee + "\n";
            }else{
                content = "Operation time : " + pPOIparking.get(i).operation_hour+"\nParking Lot : " + pPOIparking.get(i).parking_lot+"\nParking Fee : \n" + pPOIparking.get(i).parking_fee + "\n";
            }

            ExtendedOverlayItem parkingItem = new ExtendedOverlayItem(pPOIparking.get(i).name, content,
                    new GeoPoint(pPOIparking.get(i).latitude, pPOIparking.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIparking.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIparking.get(i).latitude, pPOIparking.get(i).longitude);
            poi.mThumbnailPath = pPOIparking.get(i).thumbnail;

            sParkingItem[i] = parkingItem;
            sParkingItem[i].setMarker(getResources().getDrawable(R.drawable.poi_npd_parking));
            sParkingItem[i].setRelatedObject(poi);
            mPOIParkingOverlay.addItem(sParkingItem[i]);
        }
    }

    public void setupPOIEventOverlay(ArrayList<Event> pPOIevent) {
        sEventItem = new ExtendedOverlayItem[pPOIevent.size()];
        mPOIEventOverlay.removeAllItems();
        for (int i = 0; i < pPOIevent.size(); i++) {
            ExtendedOverlayItem eventItem = new ExtendedOverlayItem(pPOIevent.get(i).name, pPOIevent.get(i).description,
                    new GeoPoint(pPOIevent.get(i).latitude, pPOIevent.get(i).longitude), this);

            POI poi = new POI(0);
            poi.mDistance = pPOIevent.get(i).distance * 1000.0; //Convert to Meter
            poi.mLocation = new GeoPoint(pPOIevent.get(i).latitude, pPOIevent.get(i).longitude);
            poi.mThumbnailPath = "";

            sEventItem[i] = eventItem;
            sEventItem[i].setMarker(getResources().getDrawable(R.drawable.poi_event));
            sEventItem[i].setRelatedObject(poi);
            mPOIEventOverlay.addItem(sEventItem[i]);
        }
    }
    //---</Add POI Symbol to map>---

	
	public void showListLocation(List<Address> foundAddresses) {
		final List<Address> foundAddresses_L = foundAddresses;
		//Prepare dialog items
		String[] items = new String[foundAddresses_L.size()];

		int size = foundAddresses_L.size();
		if (size > 0) {
			for (int i=0; i<size; i++)
				items[i] = foundAddresses_L.get(i).getAddressLine(0)
						+ (foundAddresses_L.get(i).getAddressLine(1) != null ? ", " + foundAddresses_L.get(i).getAddressLine(1) : ""); 
			
			//Shows Locations Option
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.select_searched_location));
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Address address = foundAddresses_L.get(item);
					GeoPoint addressPosition = new GeoPoint(address.getLatitude(), address.getLongitude());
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
	
	/**
	 * Tapping the notification returns to this screen when the app is running, otherwise to the
	 * splash screen. It always uses id 1, so a newer message replaces the older one.
	 */
	public void notification() {
		String notificationTitle = getResources().getString(R.string.app_name);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
		Notification myNotification = new Notification(R.drawable.app_icon, notificationTitle, System.currentTimeMillis());
		
		PendingIntent pendingIntent = null;
		if (TSUtility.getInstance().isRunning()) {
	        Intent myIntent = new Intent(this, Map.class);
	        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
		} else {
			Intent myIntent = new Intent(this, SplashScreen.class);
			myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(this, 0, myIntent, 0);
		}
		
		// The unread flag lets registerNewMessageReceiver restore the warning logo on the next
		// start.
		TSUtility.getInstance().setNewMessage(true);
		myNotification.defaults |= Notification.DEFAULT_SOUND;
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		myNotification.setLatestEventInfo(this, notificationTitle, mNotificationMessage, pendingIntent);
		notificationManager.notify(1, myNotification);
	}
	
	/**
	 * Fetches the image at the current index. The result holds, in order, the total count, the ad
	 * id, the image URL, the link and a promotion flag.
	 */
	private class GetAdvertiseImageAsync extends AsyncTask<String, Void, String[]> {
		@Override
		protected String[] doInBackground(String... args) {
			return TSquareAPI.getInstance().getAdvertiseImage(mAdvertiseImageIndex);
		}
		
		@Override
		protected void onPostExecute(String[] pResult) {
			// With the app context gone (memory cleared) isTablet cannot answer; the MEMORY_CLEAR
			// dialog restarts the app instead.
			if (pResult != null && TSUtility.getInstance().getAppContext() != null) {
				mAdvertiseImageTotal = Integer.parseInt(pResult[0]);
				final String id = pResult[1];
				String url = pResult[2];
				final String link = pResult[3];
				final int promotion = Integer.parseInt(pResult[4]);
				String summary;
				// Tablets show the image centred at 70% width, phones at full width.
				if (TSUtility.getInstance().isTablet())
					summary = "<html><body style=\"margin: 0; padding: 0\"><center><img src=\"" +
							url + "\" height=\"100%\" width=\"70%\"/></center></body></html>";
				else
					summary = "<html><body style=\"margin: 0; padding: 0\"><img src=\"" +
							url + "\" height=\"100%\" width=\"100%\"/></body></html>";
				
				mWebView.loadDataWithBaseURL(null, summary, "text/html", null, null);
				// A tap logs the touch and opens the link: promotions (flag 1) in the in-app web
				// view, anything else in the browser. Returning false lets the WebView handle the
				// touch as well.
				mWebView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						switch (arg1.getAction()) {
							case MotionEvent.ACTION_UP:
								if (mUpdateAdvertiseImageTouchAsync != null) {
					            	mUpdateAdvertiseImageTouchAsync.cancel(true);
					            	mUpdateAdvertiseImageTouchAsync = null;
								}
								
								mUpdateAdvertiseImageTouchAsync = new UpdateAdvertiseImageTouchAsync();
								mUpdateAdvertiseImageTouchAsync.execute(id);
								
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
						return false;
					}
				});
				// With a total of 3 the index runs 0, 1, 2, 0.
				mAdvertiseImageIndex++;
				if (mAdvertiseImageIndex >= mAdvertiseImageTotal)
					mAdvertiseImageIndex = 0;
			}
		}
	}
	
	/**
	 * Fetches the text at the current index, then restarts the scroll with the new message.
	 * pResult[2] holds the message.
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
				// Padding of one view width on each side makes the text enter from the right edge
				// and leave fully at the left.
				mAdvertiseText.setPadding(mViewWidth, 0, mViewWidth, 0);
				// measure(0, 0) is UNSPECIFIED, so the measured width is the full text plus
				// padding. At 720 px width with 900 px of text, the length is 2340, about 23 s per
				// pass.
				mAdvertiseText.measure(0, 0);
				mScrollLength = mAdvertiseText.getMeasuredWidth();
				mScrollPos = 0;
				mTextAdsMovingHandler.removeCallbacks(moveTextTask);
				mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
				mAdvertiseTextIndex++;
				if (mAdvertiseTextIndex >= mAdvertiseTextTotal)
					mAdvertiseTextIndex = 0;
			}
		}
	}
	
	/**
	 * Shows a cancellable progress dialog while searching for taxi IDs that match mTaxiID.
	 * Cancelling the dialog cancels the task.
	 */
	private class GetListTaxiAsync extends AsyncTask<String, Void, List<String>> {
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        mLoadingDialog = ProgressDialog.show(Map.this, getResources().getString(R.string.infodialog_title), getResources().getString(R.string.taxi_checking_text), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface pd) {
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
			mLoadingDialog.dismiss();
			// A null result means the search failed or nothing matched, and both give the same
			// toast.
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
	
	/**
	 * Geocodes the search text through TSUtility behind the shared progress dialog. A null result
	 * gives a search-problem toast.
	 */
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
	
	/**
	 * Eleven pages: ten POI categories (0 to 9) and the option page (10). getItem builds a fresh
	 * fragment and overwrites Map's field for that page.
	 */
	class ScrollingPagerAdapter extends  FragmentPagerAdapter {
		private int mLength = 11;
		public ScrollingPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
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
				if (hour >= 7 && hour < 19) {
					mapChangeMode(false);
					addMapModeReceiver(false);
				} else {
					mapChangeMode(true);
					addMapModeReceiver(true);
				}
			}
		};
		registerReceiver(mAlarmReceiver, new IntentFilter("com.eltania.tsquare.imobile.ALARM_PROVIDER_INTENT"));
	}
	
	/**
	 * Schedules one RTC_WAKEUP broadcast for the next switch: 07:00 when it is night now, 19:00
	 * when it is day. At 20:30 at night, today's 07:00 has passed, so 24 h are added and it fires
	 * tomorrow at 07:00.
	 */
	public void addMapModeReceiver(boolean atNight) {
		Intent AlarmIntent = new Intent("com.eltania.tsquare.imobile.ALARM_PROVIDER_INTENT");
		
		// Cancels any earlier alarm so only one switch is pending.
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
		 
		 if (alarmCalendar.getTimeInMillis() <= curCalendar.getTimeInMillis()) {
			 alarmCalendar.add(Calendar.HOUR, 24);
		}
		 
		mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), mAlarmIntent);
	}

	/**
	 * Polls the server for the tracked taxi. Result codes: 0 request failed, 1 taxi not in group,
	 * 2 meter off, 3 tracking limit reached, 4 position received, 5 too far away, 6 taxi GPS
	 * offline.
	 */
	private class TaxiDataAsync extends AsyncTask<String, Void, Integer> {

		/**
		 * Mode to enter after a successful lookup from NORMAL. The no-argument constructor leaves
		 * it null for routine polls.
		 */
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

			// VIEWER polls send 0, 0, since the viewer is not the one riding with the taxi.
			if ((mUserMode != userMode.VIEWER) && (tNextUserMode != userMode.VIEWER)) {
				latitude = mMyLocationOverlay.getMyLocation()
						.getLatitudeE6() / 1E6;
				longitude = mMyLocationOverlay.getMyLocation()
						.getLongitudeE6() / 1E6;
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
					// From NORMAL the checks run in order: group, meter, distance (only when
					// becoming VIEWEE), offline, and then the position is accepted.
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
					// Tracking stops once the poll count reaches the server's limit: with a limit
					// of 240, polls 1 to 239 continue and the 240th returns 3, about an hour at 15
					// s per poll.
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
					// VIEWER applies the same limit but has no distance check.
					if (mTaxiTrackingCount < Integer.parseInt(mResult[3])) {
						if (mResult[2].equals("0")) {
							result = 2;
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
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer iResult) {
			// From NORMAL, every failure shows its toast and hides the taxi bar. Code 4 switches
			// to the requested mode, stops following the user, draws the first point and starts
			// polling through showTaxi.
			if (mUserMode == userMode.NORMAL) {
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
					mUserMode = tNextUserMode;

					mTaxiLocationOverlay.setLocation(mTaxiLocation);
					mPath.addPoint(mTaxiLocation);
					mMapView.getController().animateTo(mTaxiLocation);
					mMapView.invalidate();

					showTaxi();
				}
			} else if (mUserMode == userMode.VIEWEE) {
				// While tracking as VIEWEE, codes 2, 3 and 5 end tracking through pauseTaxi. A
				// successful poll re-centres only while following is on.
				if (iResult == 0) {
					makeToast(getString(R.string.network_problem_warning),
							Toast.LENGTH_LONG);
				} else if (iResult == 2) {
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
					if (mTaxiLocationOverlay.getFollowStatus()){
						mMapView.getController().animateTo(mTaxiLocation);
					}
					mTaxiLocationOverlay.setLocation(mTaxiLocation);
					mPath.addPoint(mTaxiLocation);
					mMapView.invalidate();
				}
			} else {
				// As VIEWER, codes 2 and 3 end tracking. Otherwise it updates the taxi position
				// like VIEWEE.
				if (iResult == 0) {
					makeToast(getString(R.string.network_problem_warning),
							Toast.LENGTH_LONG);
				} else if (iResult == 2) {
					pauseTaxi(2);
				} else if (iResult == 3) {
					pauseTaxi(3);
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

	/**
	 * Asks the server for taxis within 20 of the user's location and shows them as taxi icons. The
	 * server returns a bare JSON array.
	 */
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
					// The bare array is wrapped in an object under "results" so JSONObject can
					// parse it.
					String s = "{\"results\":" + pResult + "}";
					JSONObject j = new JSONObject(s);
					JSONArray tokenList = j.getJSONArray("results");

					int len = tokenList.length();
					ArrayList<OverlayItem> taxis = new ArrayList<OverlayItem>();
					if (len != 0) {
						for (int i = 0; i < len; i++) {
							JSONObject rec = tokenList.getJSONObject(i);
							// Accessing an taxi item
							int latE6 = (int) (rec.getDouble("lat") * 1E6);
							int lngE6 = (int) (rec.getDouble("lng") * 1E6);
							OverlayItem item = new OverlayItem("", "", new GeoPoint(latE6, lngE6));
							item.setMarker(getResources().getDrawable(R.drawable.ic_taxipoi));
							taxis.add(item);
						}
						
						// Display result
						Toast.makeText(Map.this, getResources().getString(R.string.find_neartaxi_heading_message) + " " + String.valueOf(len) + " "
										+ getResources().getString(R.string.find_neartaxi_ending_message), Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(Map.this, getResources().getString(R.string.cannot_find_neartaxi_message), Toast.LENGTH_LONG).show();

					// The taxis found replace those of the last search on the map.
					mMapView.getOverlays().remove(mNearTaxiOverlay);
					mNearTaxiOverlay = new ItemizedIconOverlay<OverlayItem>(Map.this, taxis,
							new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
								public boolean onItemSingleTapUp(int index, OverlayItem item) {
									return false;
								}

								public boolean onItemLongPress(int index, OverlayItem item) {
									return false;
								}
							});
					// Adds the new overlay to the stack below the tracked taxi and the user's
					// location.
					fixOverlayOrder();
					mMapView.invalidate();

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(Map.this, getResources().getString(R.string.find_neartaxi_error_message), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

}
