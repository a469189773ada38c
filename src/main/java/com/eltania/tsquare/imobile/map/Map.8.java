package com.eltania.tsquare.imobile.map;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.poi.CCTV;
import com.eltania.tsquare.imobile.poi.Event;
import com.eltania.tsquare.imobile.poi.Gasoline;
import com.eltania.tsquare.imobile.poi.Junction;
import com.eltania.tsquare.imobile.poi.Parking;
import com.eltania.tsquare.imobile.poi.Wongnai;
import com.eltania.tsquare.imobile.util.TSUtility;
import java.util.ArrayList;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen activity. It owns the map view, its stacked overlays and one marker array per POI
 * category. It also receives map events through MapEventsReceiver.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver {
    private TSMapView mMapView;
    private TilesOverlay mMapLabelOverlay;
    private int mCurrentOrientation;
    private int mUsageStatus;
    private MyLocationNewOverlay mMyLocationOverlay;
    private TaxiLocationOverlay mTaxiLocationOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWongnaiOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOICCTVOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIWikiOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIJunctionOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEstateOverlay;
    private EstateAreaOverlay mEstateAreaOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineE85Overlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineLPGOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIGasolineNGVOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIParkingOverlay;
    private ItemizedIconOverlay<ExtendedOverlayItem> mPOIEventOverlay;
    private PathOverlay mPath;

    private ExtendedOverlayItem[] sWongnaiItem;
    private ExtendedOverlayItem[] sWikiItem;
    private ExtendedOverlayItem[] sJunctionItem;
    private ExtendedOverlayItem[] sCCTVItem;
    private ExtendedOverlayItem[] sEstateItem;
    private ExtendedOverlayItem[] sGasolineE85Item;
    private ExtendedOverlayItem[] sGasolineLPGItem;
    private ExtendedOverlayItem[] sGasolineNGVItem;
    private ExtendedOverlayItem[] sParkingItem;
    private ExtendedOverlayItem[] sEventItem;

    private boolean isTrafficShowing = false;
    private TilesOverlay mTrafficTilesOverlay;

    /**
     * Redraw order follows list order: later entries are drawn over earlier ones. Removing every
     * overlay and re-adding it in one fixed sequence keeps that order stable, whichever overlays
     * were added or replaced since the last call.
     */
    private void fixOverlayOrder() {
        //remove all overlay first to ensure the order
        if (isTrafficShowing) //Traffic overlay
            mMapView.getOverlays().remove(mTrafficTilesOverlay);
        // Every other overlay is removed unconditionally, since each one is re-added below.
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

        // Traffic tiles go in first so they sit at the bottom, under labels and markers. They are
        // added only while usage status is NOT_EXPIRE and traffic is switched on; otherwise the
        // map stays without them after this call.
        if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode() && isTrafficShowing) //Traffic overlay
            mMapView.getOverlays().add(mTrafficTilesOverlay);
        // Labels go above the traffic tiles so street names stay readable through the traffic
        // colouring.
        mMapView.getOverlays().add(mMapLabelOverlay);
        // The estate area shapes and the path go under every POI marker so markers stay visible
        // and tappable on top of them.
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
        // Taxi and own-location markers are added last so they are drawn over all POI markers,
        // with the user's own position topmost.
        mMapView.getOverlays().add(mTaxiLocationOverlay);
        mMapView.getOverlays().add(mMyLocationOverlay);
    }
    /**
     * Shows or hides the image and text ad strips from the saved preferences. It then moves the
     * sliding panel's bottom margin so the map is not covered by whichever strips are visible.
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
        // Both preferences default to true, so on a fresh install both ad strips are shown.
        boolean adsImageVisible = prefs.getBoolean("advertiseImage", true);
        boolean adsTextVisible = prefs.getBoolean("advertiseText", true);

        if(adsImageVisible && adsTextVisible) {
            adsImageLayout.setVisibility(View.VISIBLE);
            adsTextLayout.setVisibility(View.VISIBLE);
            if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Margins are given in dp and converted to pixels with the screen density. For
                // example, 80 dp at density 2.0 is 160 px. Both orientations use the same value
                // here.
                mapBottom_margin = (int) (80.0F * getResources().getDisplayMetrics().density);
            } else {
                mapBottom_margin = (int) (80.0F * getResources().getDisplayMetrics().density);
            }
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, mapBottom_margin);
            // With both strips showing, the image strip is raised 30 dp so it sits above the text
            // strip instead of overlapping it.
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
            // With no text strip below, the image strip drops back to the bottom edge.
            adsImglp.setMargins(adsImglp.leftMargin, adsImglp.topMargin, adsImglp.rightMargin, 0);
            showAdvertiseImage();
            hideAdvertiseText();
        }else if(!adsImageVisible && adsTextVisible) {
            adsImageLayout.setVisibility(View.GONE);
            adsTextLayout.setVisibility(View.VISIBLE);
            // Text strip only: the panel clears just the 30 dp text strip. The image strip's
            // params are left as they were, since it is gone.
            bottom_margin = (int) (30.0F * getResources().getDisplayMetrics().density);
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, bottom_margin);
            hideAdvertiseImage();
            showAdvertiseText();
        }else {
            adsImageLayout.setVisibility(View.GONE);
            adsTextLayout.setVisibility(View.GONE);
            // No ads: the panel reaches the bottom edge.
            bottom_margin = 0;
            llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, bottom_margin);
            hideAdvertiseImage();
            hideAdvertiseText();
        }
        // Margin changes on the params object take effect only once the params are set back on the
        // view.
        slidingUpPanelLayout.setLayoutParams(llp);
    }

    //---<Add POI Symbol to map>---
    public void setupPOIWongnaiOverlay(ArrayList<Wongnai> pPOIWongnai) {
        // The array is sized to the new list and the overlay is cleared first. A repeated call
        // therefore replaces the previous markers instead of adding to them. An empty list leaves
        // the overlay empty, and a null list throws here.
        sWongnaiItem = new ExtendedOverlayItem[pPOIWongnai.size()];
        mPOIWongnaiOverlay.removeAllItems();
        for (int i = 0; i < pPOIWongnai.size(); i++) {
            ExtendedOverlayItem wongnaiItem = new ExtendedOverlayItem(pPOIWongnai.get(i).name,
                    pPOIWongnai.get(i).catagory, new GeoPoint(pPOIWongnai.get(i).latitude, pPOIWongnai.get(i).longitude), this);

            // The POI built here is the marker's related object and carries rate, distance, link
            // and thumbnail alongside the marker. Wongnai distance is copied as given, with no
            // unit conversion.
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
            // Wiki entries have no separate name, so the type string is used as the marker title
            // with an empty description.
            ExtendedOverlayItem wikiItem = new ExtendedOverlayItem(pPOIWiki.get(i).mType, "", pPOIWiki.get(i).mLocation, this);

            POI poi = new POI(0);
            // Incoming distance is in kilometres and is stored in metres. For example, 1.25
            // becomes 1250.0.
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

            // The CCTV POI keeps the camera name as its type and its list value in the URL field.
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

    /**
     * Besides the point markers, this rebuilds the estate area overlay from each estate's
     * coordinate list.
     */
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
        // The area overlay is cleared before the loop, so only the current estates' outlines
        // remain. Points are added in list order under the estate's name, and an estate with an
        // empty coordinate list adds no points.
        for (int i = 0; i < pPOIestate.size(); i++) {
            ArrayList<GeoPoint> coordinate_temp = pPOIestate.get(i).coordinate;
            for (int j = 0; j < coordinate_temp.size(); j++) {
                mEstateAreaOverlay.addPoint(pPOIestate.get(i).name, coordinate_temp.get(j));
            }
        }
    }

    /**
     * The three gasoline setups differ only in target overlay, backing array and marker icon. A
     * change to one usually needs the same change in the other two.
     */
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
            // The popup text is built in Thai only when the app language is exactly "th". Every
            // other language gets the English text.
            if("th".equals(TSUtility.getInstance().getLanguage())){
                // Each field is followed by a newline. The fee starts on its own line, so a
                // multi-line fee value keeps its layout in the popup.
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

    /**
     * Events have no thumbnail, so an empty thumbnail path is stored. The same holds for junctions
     * and estates.
     */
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
}
