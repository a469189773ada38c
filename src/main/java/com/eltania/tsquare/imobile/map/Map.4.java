package com.eltania.tsquare.imobile.map;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.viewpager.extensions.ScrollingTabsView;
import com.astuetz.viewpager.extensions.TabsAdapter;
import com.slidingmenu.lib.SlidingMenu;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.poi.CCTVListView;
import com.eltania.tsquare.imobile.poi.EstateListView;
import com.eltania.tsquare.imobile.poi.EventListView;
import com.eltania.tsquare.imobile.poi.GasolineE85ListView;
import com.eltania.tsquare.imobile.poi.GasolineLPGListView;
import com.eltania.tsquare.imobile.poi.GasolineNGVListView;
import com.eltania.tsquare.imobile.poi.JunctionListView;
import com.eltania.tsquare.imobile.poi.ParkingListView;
import com.eltania.tsquare.imobile.poi.WikiListView;
import com.eltania.tsquare.imobile.poi.WongnaiListView;
import com.eltania.tsquare.imobile.ui.CCTVInfoWindow;
import com.eltania.tsquare.imobile.ui.MarqueeViewSingle;
import com.eltania.tsquare.imobile.ui.POIInfoWindow;
import com.eltania.tsquare.imobile.ui.ScrollingTabsAdapter;
import com.eltania.tsquare.imobile.ui.SearchInfoWindow;
import com.eltania.tsquare.imobile.ui.SlidingListFragment;
import com.eltania.tsquare.imobile.ui.WikiInfoWindow;
import com.eltania.tsquare.imobile.ui.WongnaiInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import java.util.ArrayList;
import java.util.Calendar;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.ItemizedOverlayWithBubble;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

@SuppressWarnings("deprecation")
public class Map extends SherlockFragmentActivity implements MapEventsReceiver {

    enum userMode {
        NORMAL, VIEWEE, VIEWER
    }

    private TSMapView mMapView;
    private MapsforgeOSMTileSource mapForgeTileSource;
    private MapsforgeOSMTileSource mapForgeTileSourceName;
    private IMapController mMapController;
    private ResourceProxy mResourceProxy;
    private MyLocationNewOverlay mMyLocationOverlay;
    private MapLabelProvider mMapLabelProvider;
    private TilesOverlay mMapLabelOverlay;

    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWongnaiOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWikiOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIJunctionOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOICCTVOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEstateOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineE85Overlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineLPGOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineNGVOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIParkingOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEventOverlay;

    private SearchInfoWindow mInfoBubble;
    private WongnaiInfoWindow mWongnaiInfoBubble;
    private WikiInfoWindow mWikiInfoBubble;
    private POIInfoWindow mJunctionInfoBubble;
    private CCTVInfoWindow mCCTVInfoBubble;
    private POIInfoWindow mEstateInfoBubble;
    private POIInfoWindow mGasolineE85InfoBubble;
    private POIInfoWindow mGasolineLPGInfoBubble;
    private POIInfoWindow mGasolineNGVInfoBubble;
    private POIInfoWindow mParkingInfoBubble;
    private POIInfoWindow mEventInfoBubble;

    private PagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private ScrollingTabsView mScrollingTabs;
    private TabsAdapter mScrollingTabsAdapter;
    private SlidingMenu mSlidingmenu;
    private SlidingListFragment mSlidingListFragment;
    private Button mMapZoomIn;
    private Button mMapZoomOut;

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

    /**
     * Starts as an all-zero box until the search bubble is opened for the first time.
     */
    private BoundingBoxE6 searchInfoBBox = new BoundingBoxE6(0, 0, 0, 0);
    private int mUsageStatus;
    private String mExpireDate;
    private userMode mUserMode;
    private boolean isTrafficShowing = false;

    private TrafficTileProvider mTrafficTileProvider;

    /**
     * Refreshes only categories that are enabled and whose list fragment exists; a null fragment
     * is skipped without error.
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
     * True if at least one POI category is enabled, false only when all ten are off.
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

    private void setupSlidingMenu() {
        mSlidingmenu = new SlidingMenu(this);
        mSlidingmenu.setShadowWidthRes(R.dimen.shadow_width);
        mSlidingmenu.setShadowDrawable(R.drawable.shadow);
        mSlidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingmenu.setFadeDegree(0.35f);
        mSlidingmenu.setMode(SlidingMenu.LEFT);
        mSlidingmenu.attachToActivity(Map.this, SlidingMenu.SLIDING_WINDOW);
        mSlidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // The transaction below targets R.id.menu_frame, so it runs after setMenu has inflated the
        // menu layout.
        mSlidingmenu.setMenu(R.layout.menu_frame);

        mSlidingListFragment = new SlidingListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mSlidingListFragment).commit();
    }

    private void initActivity() {
        // The mode is reset to NORMAL on every call.
        mUserMode = userMode.NORMAL;

        Bundle extras = getIntent().getExtras();
        // Without extras, mUsageStatus and mExpireDate keep their defaults (0 and null), and
        // neither setTime nor warningToast runs. A missing "Status" key also gives 0.
        if (extras != null) {
            mUsageStatus = extras.getInt("Status");
            mExpireDate = extras.getString("ExpireDate");
            setTime(mExpireDate);
            warningToast(mExpireDate);
        }
    }

    private void setupMapView(String map_name) {
        String mRenderTheme;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Map.this);
        // map_day is checked first, so it wins if both map_day and map_night are set.
        if (sharedPref.getBoolean("map_day", false)) { // force daily map
            mRenderTheme = "osmarender.xml";
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFF26ACE2);
        } else if (sharedPref.getBoolean("map_night", false)) { // force night map
            mRenderTheme = "osmarender_night.xml";
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFFFFFFFF);
        } else { // auto daily mode
            // Hours 7 to 18 give the day theme and 19 to 6 give night, e.g. 18:59 is day and 19:00
            // is night. setMapLabelProvider uses the same split, so both layers match.
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 19) {
                mRenderTheme = "osmarender.xml";
                // Only the auto mode registers the mode receiver, passing whether it starts at
                // night; the forced modes register none.
                this.addMapModeReceiver(false);
                MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                tv.setColor(0xFF26ACE2);
            } else {
                mRenderTheme = "osmarender_night.xml";
                this.addMapModeReceiver(true);
                MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
                tv.setColor(0xFFFFFFFF);
            }
        }

        mapForgeTileSource = new MapsforgeOSMTileSource("MAPSTYLE_MAPSFORGE_BACKGROUND", mRenderTheme);
        // An IllegalStateException from setMapFile is only logged, and setup continues with the
        // tile source as it stands.
        try {
            // Map file path is <external storage>/TSquare_IMobile/<map_name>.
            mapForgeTileSource.setMapFile(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/" + map_name);
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }

        mMapView = (TSMapView) findViewById(R.id.mapView);
        mMapView.setTileSource(mapForgeTileSource);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setMultiTouchControls(true);
        MapEventsOverlay overlay = new MapEventsOverlay(this, this);
        mMapView.getOverlays().add(overlay);

        mMapZoomIn = (Button) findViewById(R.id.zoomInButton);
        // Zoom buttons start hidden but are wired already, so making them visible is enough to use
        // them.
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

        // Scrolling is limited to this box, given as north, east, south, west in degrees.
        BoundingBoxE6 bbox = new BoundingBoxE6(20.519644, 105.644531, 5.462896, 97.163086);
        mMapView.setScrollableAreaLimit(bbox);

        mInfoBubble = new SearchInfoWindow(R.layout.bonuspack_bubble_white, mMapView);
        mWongnaiInfoBubble = new WongnaiInfoWindow(R.drawable.wongnai_header, R.layout.poi_bubble_rate, mMapView);
        mWikiInfoBubble = new WikiInfoWindow(R.drawable.wiki_header, R.layout.poi_bubble, mMapView);
        mJunctionInfoBubble = new POIInfoWindow(R.drawable.junction_header, R.layout.poi_bubble, mMapView);
        mCCTVInfoBubble = new CCTVInfoWindow(R.drawable.cctv_header, R.layout.poi_bubble, mMapView);
        mCCTVInfoBubble.setDirectionteHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // what == 0 stops the traffic provider from using the network and clears its
                // pending map; any other value turns network use back on only when traffic refresh
                // mode is on. Both act only while traffic is showing, and mTrafficTileProvider
                // must be set by then.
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
        // Center is in microdegrees, i.e. 13.743595, 100.544171.
        mMapController.setZoom(14);
        mMapController.setCenter(new GeoPoint(13743595, 100544171));

        mResourceProxy = new ResourceProxyImpl(this);
        // The location overlay is created with following enabled, but it is not added to the map
        // view here.
        mMyLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(getBaseContext()), mMapView, mResourceProxy);
        mMyLocationOverlay.enableMyLocation();
        mMyLocationOverlay.enableFollowLocation();

        // Each POI overlay starts with an empty item list and is not added to the map view in this
        // method.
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

        // The old label provider is cleared and detached before it is replaced, so its caches and
        // pending requests are released rather than left behind.
        if (mMapLabelProvider != null) {
            mMapLabelProvider.clearConcurrentHashMap();
            mMapLabelProvider.clearTileCache();
            mMapLabelProvider.detach();
            mMapLabelProvider = null;
        }
        mMapLabelProvider = new MapLabelProvider(this);
        mMapLabelProvider.setTileSource(mapForgeTileSourceName);

        // The old overlay is removed from the map before onDetach, so the map never draws an
        // overlay that has already been detached.
        if (mMapLabelOverlay != null) {
            mMapView.getOverlays().remove(mMapLabelOverlay);
            mMapLabelOverlay.onDetach(mMapView);
            mMapLabelOverlay = null;
        }
        // This method only builds the label overlay; it is not added to the overlay list here.
        mMapLabelOverlay = new TilesOverlay(mMapLabelProvider, getBaseContext());
        // Transparent loading background so the base map shows through label tiles that are not
        // drawn yet.
        mMapLabelOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        // Lets the tile cache hold 2 tiles beyond what the visible area needs.
        mMapLabelOverlay.setOvershootTileCache(2);
    }

    /**
     * Needs setupMapView and setMapLabelProvider to have run first; mapForgeTileSourceName and
     * mMapLabelProvider are null before that.
     */
    public void mapChangeMode(boolean toNight) {
        if (toNight) {
            mapForgeTileSource.changeRenderTheme("osmarender_night.xml", 1.0f);
            mapForgeTileSourceName.changeRenderTheme("osmarender_label_night.xml", 1.0f);
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFFFFFFFF);
        } else {
            mapForgeTileSource.changeRenderTheme("osmarender.xml", 1.0f);
            mapForgeTileSourceName.changeRenderTheme("osmarender_label.xml", 1.0f);
            MarqueeViewSingle tv = (MarqueeViewSingle) findViewById(R.id.helpTextMarquee);
            tv.setColor(0xFF26ACE2);
        }
        ((MapTileProviderArray) mMapView.getTileProvider()).clearConcurrentHashMap();
        mMapLabelProvider.clearConcurrentHashMap();
        mMapLabelProvider.clearTileCache();
        mMapView.getTileProvider().clearTileCache();
        fixOverlayOrder();
        mMapView.invalidate();
    }

    @Override
    public boolean singleTapUpHelper(IGeoPoint p) {
        // Tapping the map closes whichever bubbles are open. Returning false leaves the tap
        // unconsumed.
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
        // The cast assumes the event point is a GeoPoint. A copy is taken so the marker does not
        // share the event's point object.
        GeoPoint point = new GeoPoint((GeoPoint) p);
        showLocationDescription(point);
        return false;
    }

    private void showLocationDescription(GeoPoint pGeoPoint) {
        // Both branches open the search bubble at the new point and place a marker. An open bubble
        // is closed first so it reopens at the new point. searchInfoBBox takes whatever box open
        // returns.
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

    private void setupViewPager() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScrollingPagerAdapter(getSupportFragmentManager());
        // The pager gets its adapter before the tabs are bound to it, and it starts on the first
        // page.
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(0);

        mScrollingTabs = (ScrollingTabsView) findViewById(R.id.scrollingTabs);
        mScrollingTabsAdapter = new ScrollingTabsAdapter(this);
        mScrollingTabs.setAdapter(mScrollingTabsAdapter);
        mScrollingTabs.setViewPager(mViewPager);
    }

}
