package com.eltania.tsquare.imobile.map;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.eltania.tsquare.imobile.R;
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
import com.eltania.tsquare.imobile.ui.CCTVInfoWindow;
import com.eltania.tsquare.imobile.ui.POIInfoWindow;
import com.eltania.tsquare.imobile.ui.WikiInfoWindow;
import com.eltania.tsquare.imobile.ui.WongnaiInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import java.util.ArrayList;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen activity. Each POI category has a list fragment, a marker overlay, an item array and
 * an info bubble. The list fragments report back through Handlers created here, and the POI option
 * fragment switches categories on and off through its own Handler.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver
{
    /**
     * Must be assigned before any setup...ListView or setupPOIOptionListView call, since each
     * passes it to the fragment's newInstance.
     */
    private TSMapView mMapView;
    /**
     * Same precondition as the map view, because every list fragment receives it at creation.
     */
    private MyLocationNewOverlay mMyLocationOverlay;

    // markers layer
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

    /**
     * Estate areas are drawn in this overlay, apart from the estate markers, so turning estates
     * off has to clear both.
     */
    private EstateAreaOverlay mEstateAreaOverlay;

    // marker items, indexed by list position - 1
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

    /**
     * Visible only while getStatusAllPOI() returns true. Every status message re-evaluates it.
     */
    private Button mRefreshPOI; // refresh POI button

    /**
     * Set only by setupPOIOptionListView, so the list handlers check it for null before forwarding
     * status changes.
     */
    private POIOption poioptionFragment;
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

    // bubbles
    private WongnaiInfoWindow mWongnaiInfoBubble;
    private WikiInfoWindow mWikiInfoBubble;
    private POIInfoWindow mJunctionInfoBubble;
    private CCTVInfoWindow mCCTVInfoBubble; // POI (cctv)
    private POIInfoWindow mEstateInfoBubble;
    private POIInfoWindow mGasolineE85InfoBubble;
    private POIInfoWindow mGasolineLPGInfoBubble;
    private POIInfoWindow mGasolineNGVInfoBubble;
    private POIInfoWindow mParkingInfoBubble;
    private POIInfoWindow mEventInfoBubble;

    private void setupWongnaiListView()
    {
        // The no-argument Handler binds to the Looper of the calling thread, so this must run on a
        // thread that has one. Messages are then handled on that same thread, which is what lets
        // the callback touch the map and views. The message protocol: what 0 carries the fetched
        // list in obj, what 1 asks for the bubble of the item at 1-based position arg1, and any
        // other value is a status change.
        wongnaiFragment = WongnaiListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Wongnai> wongnai = new ArrayList<Wongnai>();
                            // This cast checks only ArrayList. Element types are checked later,
                            // when the overlay setup reads the items.
                            wongnai = (ArrayList<Wongnai>) msg.obj;
                            setupPOIWongnaiOverlay(wongnai);
                            // Redraw so the rebuilt markers appear.
                            mMapView.invalidate();
                        }
                        else if(msg.what == 1)
                        {
                            // Close the open bubble of this category before opening another, so it
                            // is never shown for two items at once.
                            if(mWongnaiInfoBubble.isOpen())
                                mWongnaiInfoBubble.close();
                            // arg1 is 1-based, so an arg1 of 0 or past the array length throws
                            // ArrayIndexOutOfBoundsException. The array must already hold the
                            // items from the last what 0 message.
                            sWongnaiItem[msg.arg1 - 1].showBubble(mWongnaiInfoBubble, mMapView);
                        }
                        else
                        {
                            // Keep the option fragment's toggles in step with this category's
                            // status.
                            if (poioptionFragment != null)
                                poioptionFragment.updateStatus();

                            if (getStatusAllPOI())
                            {
                                // INVISIBLE rather than GONE keeps the button's layout space, so
                                // nothing around it shifts when it toggles.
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

    private void setupWikiListView()
    {
        // Same message protocol as the Wongnai handler, for POI items shown with the Wiki bubble.
        wikiFragment = WikiListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<POI> poi = new ArrayList<POI>();
                            poi = (ArrayList<POI>) msg.obj;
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

    private void setupJunctionListView()
    {
        // Same message protocol as the Wongnai handler, for junction items.
        junctionFragment = JunctionListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Junction> junction = new ArrayList<Junction>();
                            junction = (ArrayList<Junction>) msg.obj;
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

    private void setupCCTVListView()
    {
        // What 0 and 1 work as in the Wongnai handler, and what 2 is a plain status change. Any
        // other value is also a status change, and it adds the cctv_inactive_warning toast.
        cctvFragment = CCTVListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<CCTV> cctv = new ArrayList<CCTV>();
                            cctv = (ArrayList<CCTV>) msg.obj;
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

                            // Reached only for what values other than 0, 1 and 2, after the status
                            // and refresh button are updated.
                            makeToast(getResources().getString(R.string.cctv_inactive_warning)
                                    , Toast.LENGTH_LONG);
                        }
                    }
                }
        );
    }

    private void setupEstateListView()
    {
        // Same message protocol as the Wongnai handler, for estate items. Estate areas are not
        // drawn here.
        estateFragment = EstateListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<com.eltania.tsquare.imobile.poi.Estate> estate
                                    = new ArrayList<com.eltania.tsquare.imobile.poi.Estate>();
                            estate = (ArrayList<com.eltania.tsquare.imobile.poi.Estate>) msg.obj;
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

    private void setupGasolineE85ListView()
    {
        // Same message protocol as the Wongnai handler, for E85 stations.
        gasolineE85Fragment = GasolineE85ListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = new ArrayList<Gasoline>();
                            gasoline = (ArrayList<Gasoline>) msg.obj;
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

    private void setupGasolineLPGListView()
    {
        // Same message protocol as the Wongnai handler, for LPG stations.
        gasolineLPGFragment = GasolineLPGListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = new ArrayList<Gasoline>();
                            gasoline = (ArrayList<Gasoline>) msg.obj;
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

    private void setupGasolineNGVListView()
    {
        // Same message protocol as the Wongnai handler, for NGV stations.
        gasolineNGVFragment = GasolineNGVListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Gasoline> gasoline = new ArrayList<Gasoline>();
                            gasoline = (ArrayList<Gasoline>) msg.obj;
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

    private void setupParkingListView()
    {
        // Same message protocol as the Wongnai handler, for parking items.
        parkingFragment = ParkingListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if (msg.what == 0)
                        {
                            ArrayList<Parking> parking = new ArrayList<Parking>();
                            parking = (ArrayList<Parking>) msg.obj;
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

    private void setupEventListView()
    {
        // Like the CCTV handler, what 2 is a plain status change. Any other value except 0 and 1
        // also toasts no_event_warning.
        eventFragment = EventListView.newInstance(mMapView, mMyLocationOverlay,
                new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        if(msg.what == 0)
                        {
                            ArrayList<Event> event = new ArrayList<Event>();
                            event = (ArrayList<Event>) msg.obj;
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

                            // Reached only for what values other than 0, 1 and 2, after the status
                            // and refresh button are updated.
                            makeToast(getResources().getString(R.string.no_event_warning)
                                    , Toast.LENGTH_LONG);
                        }
                    }
                }
        );
    }

    private void setupPOIOptionListView()
    {
        // What names the category whose toggle changed, in this order: 0 Wongnai, 1 Wiki, 2
        // Junction, 3 CCTV, 4 Estate, 5 E85, 6 LPG, 7 NGV, 8 Parking, 9 Event. Any other value
        // touches no category, but the refresh button is still re-evaluated. Changing this
        // numbering means changing the sender as well.
        poioptionFragment = POIOption.newInstance(mMapView, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == 0)
                {
                    // A list fragment is null until its setup method has run, so skip the status
                    // push in that case.
                    if(wongnaiFragment != null)
                    {
                        wongnaiFragment.updateStatus();
                    }
                    // Disabling a category clears its markers at once. Enabling adds nothing here,
                    // because markers are only rebuilt by a what 0 message from that category's
                    // list handler.
                    if(!TSUtility.getInstance().getWongnaiEnable())
                    {
                        // The overlay must already exist when a toggle arrives, or this throws
                        // NullPointerException.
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
                        // Estate areas live in their own overlay, so they would stay drawn after
                        // estates are off unless cleared here too.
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
                    // Runs after every message, including unknown what values, so the button
                    // always reflects the current status.
                    mRefreshPOI.setVisibility(View.VISIBLE);
                }
                else
                {
                    mRefreshPOI.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
