package com.eltania.tsquare.imobile.map;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.api.TSquareAPI;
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
import com.eltania.tsquare.imobile.ui.MarqueeViewSingle;
import com.eltania.tsquare.imobile.util.TSUtility;
import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen. It hosts traffic tiles, taxi tracking, POI lists, advertisement overlays and the
 * expiry countdown, each driven by its own Handler and AsyncTask.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver{


    private TSMapView mMapView;
    private EstateAreaOverlay mEstateAreaOverlay;

    private MyLocationNewOverlay mMyLocationOverlay;
    private TaxiLocationOverlay mTaxiLocationOverlay;
    private PathOverlay mPath;

    //POI ListView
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

    //Advertisement Webview Overlay
    private WebView mWebView;

    //Advertisement Text Overlay
    private TextView mAdvertiseText;
    private Handler mTextAdsMovingHandler;
    private Handler mAdvertiseImageUpdateHandler;
    private Handler mAdvertiseTextUpdateHandler;

    //TimeStamp Overlay
    private TextView mTVTimestamp;

    //Expire Count Down Overlay
    private TextView mExpTextView;

    /**
     * Reset to NORMAL whenever taxi tracking is hidden.
     */
    private userMode mUserMode;
    private GeoPoint mTaxiLocation;

    //Taxi Overlay
    private boolean isTaxiShowing = false;
    private Button mIVTaxiLocation;
    private String mTaxiID;
    private int mTaxiTrackingCount = 0;
    private TextView mTVTaxi;
    private RelativeLayout taxiIDIcon;
    private Handler mTaxiUpdateHandler;
    private Handler mRaderHandler;

    //Traffic Overlay
    private boolean isTrafficShowing = false;
    private TrafficTileProvider mTrafficTileProvider;
    private TilesOverlay mTrafficTilesOverlay;
    private Handler mTrafficUpdateHandler;


    private Runnable moveTextTask = new Runnable() {
        @Override
        public void run() {
            moveTextAdvertise();
        }
    };

    private BroadcastReceiver mGPSOffReceiver;
    private BroadcastReceiver mNetworkIntentReceiver;

    private int mUsageStatus;

    private Button mIVProblem;


    /*--------------------------------------------------------- AsyncTask -------------------------------------------------------*/
    private GetTimestampAsync mGetTimeAsync;
    private TaxiDataAsync mTaxiDataAsync;
    private GetAdvertiseImageAsync mGetAdvertiseImageAsync;
    private GetAdvertiseTextAsync mGetAdvertiseTextAsync;

    /**
     * Fetches the server time for the traffic timestamp label. onPostExecute runs on the main
     * thread and writes to mTVTimestamp.
     */
    private class GetTimestampAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String mResponseText = "-";
            try {

                    // Keeps the five characters at indices 11 to 15 of the server timestamp. A
                    // shorter response throws, and the exception is caught here.
                    mResponseText = TSquareAPI.getInstance().getTimestamp().substring(11, 16);

            } catch (Exception e) {
                e.printStackTrace();
                // After cancel(true), AsyncTask skips onPostExecute. So on failure the "-" default
                // is never shown, and the label keeps the loading text set in updateTrafficTile.
                cancel(true);
            }
            return mResponseText;
        }

        @Override
        protected void onPostExecute(String pResult) {

            mTVTimestamp.setTextSize(15);
            mTVTimestamp.setText(pResult);

            // An expired status overrides the fetched time. The status is set by setTime, which
            // updateTrafficTask runs before each refresh.
            if (TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()){
                mTVTimestamp.setTextSize(15);
                mTVTimestamp.setText(Html.fromHtml(getResources().getString(R.string.timestamp_offline_text)));
            }
        }
    }

    /*--------------------------------------------------------- Alert Dialog -------------------------------------------------------*/

    enum dialogActionState {
        SHOW_TUTORIAL,
        EXPIRE_WARNING,
        SHOW_NOTIFICATION_MESSAGE,
        ENABLE_GPS_ALERT,
        AUTO_REFRESH_TRAFFIC,
        SHOW_TAXI,
        CANCEL_SHOW_TAXI,
        PASSENGER_ARRIVALS,
        MONITOR_TIMEOUT,
        DISTANCE_LIMIT,
        GPS_OFFLINE,
        SHARE_LOCATION_SMS,
        REQUEST_SHARE,
        SHARE_CONFIRM,
        MEMORY_CLEAR,
        EXIT
    }

    enum userMode {
        NORMAL,
        VIEWEE,
        VIEWER
    }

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

        // All fragments are created first, so each field is non-null. Only categories enabled in
        // settings fetch data now.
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

    private synchronized void showTraffic() {
        isTrafficShowing = true;
        mTrafficTileProvider.setUseDataConnection(true);
        updateTrafficTile();
    }

    private synchronized void hideTraffic() {
        mMapView.getOverlays().remove(mTrafficTilesOverlay);
        isTrafficShowing = false;
        // Removing the callback ends the 3-minute refresh chain started by updateTrafficTile.
        mTrafficUpdateHandler.removeCallbacks(updateTrafficTask);
        mTVTimestamp.setTextSize(15);
        mTVTimestamp.setText(Html.fromHtml(getResources().getString(R.string.timestamp_offline_text)));
    }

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

                // The extra equals 1 when the GPS provider is on. Any other value, including a
                // missing extra, shows the warning bar.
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

    private void updateTrafficTile() {

        fixOverlayOrder();
        // Clearing the in-memory tiles forces the overlay to fetch them again on the next draw.
        mTrafficTileProvider.clearTileCache();
        mTrafficTileProvider.clearConcurrentHashMap();
        mTVTimestamp.setTextSize(10);
        mTVTimestamp.setTextColor(Color.BLACK);
        mTVTimestamp.setText(getResources().getString(R.string.timestamp_loading_text));
        // Only one timestamp fetch is in flight at a time. The old one is cancelled before its
        // result can overwrite the label.
        if (mGetTimeAsync != null) {
            mGetTimeAsync.cancel(true);
            mGetTimeAsync = null;
        }

        mGetTimeAsync = new GetTimestampAsync();
        mGetTimeAsync.execute();

        if (TSUtility.getInstance().getTrafficRefreshMode()) {
            // Each refresh re-posts itself every 180000 ms (3 minutes), but only in auto-refresh
            // mode. The chain continues until hideTraffic removes the pending callback.
            mTrafficUpdateHandler.postDelayed(updateTrafficTask, 180000);
        }

    }

    private Runnable updateTrafficTask = new Runnable() {
        @Override
        public void run() {
            // Re-evaluates expiry first, so the timestamp task started below sees the current
            // status.
            setTime(mExpireDate);
            updateTrafficTile();
            mMapView.invalidate();
        }
    };

    private void setupTaxi() {
        mTaxiUpdateHandler = new Handler();
        mRaderHandler = new Handler();
        taxiIDIcon = (RelativeLayout) findViewById(R.id.taxiIDView);
        taxiIDIcon.setVisibility(View.GONE);
        ResourceProxy mResourceProxy = new ResourceProxyImpl(this);
        mTaxiLocationOverlay = new TaxiLocationOverlay(getBaseContext(), mResourceProxy);
        mPath = new PathOverlay(Color.BLUE, this);

        mIVTaxiLocation = (Button) findViewById(R.id.taxiLocationButton);
        mIVTaxiLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Null until the first taxi position arrives. Taxi follow is turned on and
                // own-location follow is turned off, so the two overlays do not pull the map in
                // opposite directions.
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

    private synchronized void showTaxi() {

        isTaxiShowing = true;
        mTVTaxi.setTextColor(Color.BLACK);
        mTVTaxi.setTextSize(10);
        mTVTaxi.setText(mTaxiID);
        taxiIDIcon.setVisibility(View.VISIBLE);
        mIVTaxiLocation.setVisibility(View.VISIBLE);
        updateTaxiPosition();

    }

    private synchronized void pauseTaxi(int result) {

        AlertDialog alert = null;
        // The codes map as follows: 2 is passenger arrival, 3 is monitor timeout, 5 is distance
        // limit, 6 is GPS offline.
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

        // Stops the 15-second polling chain but keeps the path and last position on the map,
        // unlike hideTaxi.
        mTaxiUpdateHandler.removeCallbacks(updateTaxiTask);
        mMapView.invalidate();
    }

    private synchronized void hideTaxi() {

        isTaxiShowing = false;
        mTaxiTrackingCount = 0;
        TSUtility.getInstance().setSMSRequest(false);
        TSUtility.getInstance().setTelephoneRequest(null);
        // Clears the pending request state so a later tracking session starts from nothing. The
        // mode also returns to NORMAL below.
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

    private Runnable updateTaxiTask = new Runnable() {
        @Override
        public void run() {
            updateTaxiPosition();
            mMapView.invalidate();

        }
    };

    private void updateTaxiPosition() {

        mTaxiDataAsync = new TaxiDataAsync();
        // Each call starts a new fetch and posts another delayed run. removeCallbacks in pauseTaxi
        // and hideTaxi drops every pending post of updateTaxiTask at once.
        mTaxiDataAsync.execute();

        // Re-posts the update task, so the taxi position is refreshed every 15 seconds
        mTaxiUpdateHandler.postDelayed(updateTaxiTask, 15000);

    }

    private void setupEstateArea() {
        mEstateAreaOverlay = new EstateAreaOverlay(Color.BLACK, Color.parseColor("#C879FF"), this);
    }

    private void setTrafficTileProvider() {
        mTrafficUpdateHandler = new Handler();
        mTrafficTileProvider = new TrafficTileProvider(this);

        mTrafficTileProvider.setUseDataConnection(true);
        mTrafficTileProvider.clearTileCache();
        mTrafficTileProvider.setTileRequestCompleteHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        // A value of 0 signals a finished tile request. In manual mode, once no
                        // requests remain pending, the data connection is turned off, so panning
                        // uses only cached tiles until the next tap or refresh re-enables it.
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

        // Traffic tiles are requested only for zoom levels 12 to 18, at 256 px per tile.
        OnlineTileSourceBase tileSource = new TSTileSource("RTICTraffic", null, 12, 18, 256, ".png", "https://app.rtic-thai.info/apis/?api=tiles");
        mTrafficTileProvider.setTileSource(tileSource);

        mTrafficTilesOverlay = new TilesOverlay(mTrafficTileProvider, getBaseContext());
        mTrafficTilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        mTrafficTilesOverlay.setOvershootTileCache(2);

        // Deletes traffic tiles cached on disk at startup, so tiles from an earlier session are
        // not shown as current traffic.
        TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/tiles/RTICTraffic");

        mTVTimestamp = (TextView) findViewById(R.id.timeStampText);

        mTVTimestamp.setText(Html.fromHtml("OFF"));
        mTVTimestamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Data connection is enabled before either branch, so turning traffic on always
                // fetches fresh tiles.
                mTrafficTileProvider.setUseDataConnection(true);
                if (isTrafficShowing) {
                    // Turning traffic off also drops the memory and disk tile caches and any
                    // in-flight timestamp fetch. The next show then starts from empty caches.
                    mTrafficTileProvider.clearTileCache();
                    mTrafficTileProvider.clearConcurrentHashMap();
                    TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory().getPath() + "/" + "TSquare_IMobile" + "/tiles/RTICTraffic");
                    if (mGetTimeAsync != null) {
                        mGetTimeAsync.cancel(true);
                        mGetTimeAsync = null;
                    }
                    hideTraffic();
                } else {

                    // With an expired package, the overlay is not shown. hideTraffic still runs to
                    // reset the label and clear any pending refresh.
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

    private synchronized void showAdvertiseImage() {

        updateAdvertiseImage();
    }

    private void updateAdvertiseImage() {

        // Cancels the previous fetch so an older, slower response cannot replace a newer image.
        if (mGetAdvertiseImageAsync != null) {
            mGetAdvertiseImageAsync.cancel(true);
            mGetAdvertiseImageAsync = null;
        }

        mGetAdvertiseImageAsync = new GetAdvertiseImageAsync();
        mGetAdvertiseImageAsync.execute();

        // Re-posts itself, so the image refreshes every 15000 ms (15 seconds) until
        // hideAdvertiseImage removes the callback.
        mAdvertiseImageUpdateHandler.postDelayed(updateAdvertiseImageTask, 15000);
    }

    private synchronized void hideAdvertiseImage() {
        mAdvertiseImageUpdateHandler.removeCallbacks(updateAdvertiseImageTask);

        if (mGetAdvertiseImageAsync != null) {
            mGetAdvertiseImageAsync.cancel(true);
            mGetAdvertiseImageAsync = null;
        }
    }

    private Runnable updateAdvertiseImageTask = new Runnable() {
        @Override
        public void run() {

            updateAdvertiseImage();

        }
    };

    public void setAdvertiseText(String pMsg) {
        mAdvertiseText.setPadding(0,0,0,0);
        mAdvertiseText.setText(pMsg);

    }

    private synchronized void showAdvertiseText() {

        setAdvertiseText("Loading");
        updateAdvertiseText();
    }

    private void updateAdvertiseText() {

        if (mGetAdvertiseTextAsync != null) {
            mGetAdvertiseTextAsync.cancel(true);
            mGetAdvertiseTextAsync = null;
        }

        mGetAdvertiseTextAsync = new GetAdvertiseTextAsync();
        mGetAdvertiseTextAsync.execute();

        // Text advertisements refresh every 120000 ms (2 minutes) until hideAdvertiseText removes
        // the callback.
        mAdvertiseTextUpdateHandler.postDelayed(updateAdvertiseTextTask, 120000);
    }

    private synchronized void hideAdvertiseText() {

        // Both the scrolling task and the refresh task must be removed, or either would keep
        // running after the text is hidden.
        mTextAdsMovingHandler.removeCallbacks(moveTextTask);
        mAdvertiseTextUpdateHandler.removeCallbacks(updateAdvertiseTextTask);

        if (mGetAdvertiseTextAsync != null) {
            mGetAdvertiseTextAsync.cancel(true);
            mGetAdvertiseTextAsync = null;
        }
    }

    private Runnable updateAdvertiseTextTask = new Runnable() {
        @Override
        public void run() {
            updateAdvertiseText();
        }
    };

    private void setTime(String pExpireDate) {

        long remainEpoch = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);

        // A remaining time of exactly 0 is the only value treated as expired. For example, 90000 s
        // gives 90000 / 86400 = 1 day and (90000 % 86400) / 3600 = 1 hour, shown as "1D 1hr".
        if (remainEpoch != 0) {
            mUsageStatus = TSUtility.Status.NOT_EXPIRE.getCode();
            // Stored globally because GetTimestampAsync.onPostExecute reads the status from
            // TSUtility rather than from this field.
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

        // The toast appears only when more than 0 and at most 86400 seconds (24 hours) remain.
        if (remainEpoch > 0 && remainEpoch <= 24*60*60) {
            makeToast(getResources().getString(R.string.less_than_24hr_warning),Toast.LENGTH_LONG);
        }
    }

    public void registerNetworkConnectionReceiver() {

        mNetworkIntentReceiver  = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final android.net.NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isWifiConn = wifi.isConnected();
                boolean isMobileConn = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();

                // The warning icon is shown only when neither Wi-Fi nor mobile data is connected.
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

}
