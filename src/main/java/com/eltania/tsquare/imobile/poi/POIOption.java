/*
 * Shows a pane of ten toggle buttons, each switching one point-of-interest layer on or off. A
 * click writes the button's checked state into the TSUtility singleton, then sends an empty
 * message to the static handler. The message code runs from 0 to 9 in the order the buttons are
 * wired, with 2 standing for junctions. updateStatus() copies the stored flags back onto the
 * buttons and runs on every onResume, so changes made elsewhere show up when the pane returns.
 */
package com.eltania.tsquare.imobile.poi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.map.TSMapView;
import com.eltania.tsquare.imobile.util.TSUtility;

public class POIOption extends Fragment {

    private Activity mActivity;
    /**
     * Static, so the last newInstance call decides which handler every pane's buttons report to.
     */
    private static TSMapView mMapView = null;
    private static Handler mHandler = null;

    private View mView;
    private ToggleButton mWongnaiButton;
    private ToggleButton mWikiButton;
    private ToggleButton mJunctionButton;
    private ToggleButton mCCTVButton;
    private ToggleButton mEstateButton;
    private ToggleButton mGasolineE85Button;
    private ToggleButton mGasolineLPGButton;
    private ToggleButton mGasolineNGVButton;
    private ToggleButton mNPDParkingButton;
    private ToggleButton mEventButton;

    /**
     * Creates the fragment without an arguments Bundle; its map view and handler go into the
     * static fields shared by all instances.
     */
    public static POIOption newInstance(TSMapView mapview, Handler handler){
        POIOption mPOIOption = new POIOption();
        mMapView = mapview;
        mHandler = handler;
        return mPOIOption;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All ten buttons are looked up here; updateStatus() dereferences these fields, so it can
        // only run after this method has run.
        mView = inflater.inflate(R.layout.poi_pane_option, container, false);

        mWongnaiButton = (ToggleButton) mView.findViewById(R.id.wongnai_button);
        mWikiButton = (ToggleButton) mView.findViewById(R.id.wiki_button);
        mJunctionButton = (ToggleButton) mView.findViewById(R.id.junction_button);
        mCCTVButton = (ToggleButton) mView.findViewById(R.id.cctv_button);
        mEstateButton = (ToggleButton) mView.findViewById(R.id.estate_button);
        mGasolineE85Button = (ToggleButton) mView.findViewById(R.id.gasoline_e85_button);
        mGasolineLPGButton = (ToggleButton) mView.findViewById(R.id.gasoline_lpg_button);
        mGasolineNGVButton = (ToggleButton) mView.findViewById(R.id.gasoline_ngv_button);
        mNPDParkingButton = (ToggleButton) mView.findViewById(R.id.parking_button);
        mEventButton = (ToggleButton) mView.findViewById(R.id.event_button);

        // The flag is stored before the message goes out, so a receiver that reads TSUtility on
        // code 0 already sees the new value.
        mWongnaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setWongnaiEnable(mWongnaiButton.isChecked());
                mHandler.sendEmptyMessage(0);
            }
        });

        mWikiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setWikiEnable(mWikiButton.isChecked());
                mHandler.sendEmptyMessage(1);
            }
        });

        // Code 2 follows a change to the junction flag, the same flag that JunctionListView's
        // enable button sets to true.
        mJunctionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setJunctionEnable(mJunctionButton.isChecked());
                mHandler.sendEmptyMessage(2);
            }
        });

        mCCTVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setCCTVEnable(mCCTVButton.isChecked());
                mHandler.sendEmptyMessage(3);
            }
        });

        mEstateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setEstateEnable(mEstateButton.isChecked());
                mHandler.sendEmptyMessage(4);
            }
        });

        mGasolineE85Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setGasolineE85Enable(mGasolineE85Button.isChecked());
                mHandler.sendEmptyMessage(5);
            }
        });

        mGasolineLPGButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setGasolineLPGEnable(mGasolineLPGButton.isChecked());
                mHandler.sendEmptyMessage(6);
            }
        });

        mGasolineNGVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setGasolineNGVEnable(mGasolineNGVButton.isChecked());
                mHandler.sendEmptyMessage(7);
            }
        });

        mNPDParkingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setParkingEnable(mNPDParkingButton.isChecked());
                mHandler.sendEmptyMessage(8);
            }
        });

        // Code 9 is the last of the ten codes, one per button in wiring order.
        mEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TSUtility.getInstance().setEventEnable(mEventButton.isChecked());
                mHandler.sendEmptyMessage(9);
            }
        });


        return mView;
    }

    /**
     * Setting the checked state from code does not fire the click listeners, so syncing the
     * buttons sends no messages and writes nothing back to TSUtility.
     */
    public void updateStatus()
    {
        mWongnaiButton.setChecked(TSUtility.getInstance().getWongnaiEnable());
        mWikiButton.setChecked(TSUtility.getInstance().getWikiEnable());
        mJunctionButton.setChecked(TSUtility.getInstance().getJunctionEnable());
        mCCTVButton.setChecked(TSUtility.getInstance().getCCTVEnable());
        mEstateButton.setChecked(TSUtility.getInstance().getEstateEnable());
        mGasolineE85Button.setChecked(TSUtility.getInstance().getGasolineE85Enable());
        mGasolineLPGButton.setChecked(TSUtility.getInstance().getGasolineLPGEnable());
        mGasolineNGVButton.setChecked(TSUtility.getInstance().getGasolineNGVEnable());
        mNPDParkingButton.setChecked(TSUtility.getInstance().getParkingEnable());
        mEventButton.setChecked(TSUtility.getInstance().getEventEnable());

    }

    /**
     * Syncs before super.onResume(), so the buttons match the stored flags each time the pane
     * resumes, including after another screen has changed them.
     */
    @Override
    public void onResume() {
        updateStatus();
        super.onResume();
    }
}
