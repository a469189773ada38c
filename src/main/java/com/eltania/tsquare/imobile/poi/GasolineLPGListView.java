/*
 * Shows a pull-to-refresh list of LPG stations once the user turns the feature on, with the flag
 * kept in TSUtility. GasolineTask calls GasolineLPGItemAdapter.getGasolines in the background with
 * the overlay's current position. On success, it sends the list to the shared Handler, sorts it by
 * distance and binds a new adapter. Tapping a row moves the static map to the station and stops
 * following the user's location. newInstance must run first, because the map, overlay and Handler
 * are static; mCreateView guards every view access.
 */
package com.eltania.tsquare.imobile.poi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.markupartist.android.widget.PullToRefreshListView;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.map.TSMapView;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class GasolineLPGListView extends Fragment {
	/**
	 * Static, so every instance of this fragment shares them, and each newInstance call replaces
	 * them for all instances.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private static Handler mHandler;
	private GasolineTask mGasolineTask = null;
	private Activity mActivity;
	private View mView;
	/**
	 * Set in onCreateView and cleared in onDestroyView; the view fields are valid only while it is
	 * true.
	 */
	private boolean mCreateView = false;	
	private PullToRefreshListView gasolineListView;
	private ProgressBar gasolineProgressbar;
	private Button enableButton;
	
	
	public static GasolineLPGListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		GasolineLPGListView fragment = new GasolineLPGListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	// Orders stations by ascending distance from the user.
	class DistanceComparator implements Comparator<Gasoline> {
	    @Override
	    public int compare(Gasoline s1, Gasoline s2) {
	    	return s1.distance < s2.distance ? -1 : (s1.distance > s2.distance ? 1 : 0);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		gasolineListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		gasolineProgressbar = ((ProgressBar) mView.findViewById(R.id.progressbar));
		gasolineProgressbar.setVisibility(View.GONE);	
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stored before loading, so a recreated view's updateStatus also starts in the
				// enabled state.
				TSUtility.getInstance().setGasolineLPGEnable(true);
				enableButton.setVisibility(View.GONE);				
				gasolineProgressbar.setVisibility(View.VISIBLE);
				getGasolineTask();		
				sendUpdateStatus();				
			}			
		});
		
		gasolineListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Replaces any running load; a cancelled AsyncTask skips onPostExecute, so only
            	// the newest result reaches the list.
            	if ( mGasolineTask != null ) { 
    				mGasolineTask.cancel(true);
    				mGasolineTask = null;				
    			}
            	getGasolineTask();
            }
        });		
		
		gasolineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
            {
            	final Gasoline temp = (Gasoline) arg0.getItemAtPosition(arg2);
				// The map moves to the station's stored coordinates, and following is turned off
				// so that the next location update does not move the map back.
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				mMyloc.disableFollowLocation();
				sendPOIInformation(arg2);
            }
		});
		
		// Called after the listeners are set, because the enabled branch's list refresh relies on
		// the refresh listener.
		updateStatus();
		
		return mView;
	}
	
	/**
	 * Without a view, only a task is started, and its Handler message is its only effect.
	 */
	public void refresh() {
		if ( mGasolineTask != null ) { 
			mGasolineTask.cancel(true);
			mGasolineTask = null;												
		}
		if(mCreateView){
    		gasolineProgressbar.setVisibility(View.VISIBLE);
    		gasolineListView.onRefresh();
    	}else{
    		getGasolineTask();
    	}	
	}
	
	public void updateStatus() {	
		// Shows either the loading list or the enable button, depending on the stored flag. When
		// the flag is off, any running load is also cancelled.
		if(TSUtility.getInstance().getGasolineLPGEnable()){
			if(mCreateView){						
				gasolineListView.removeAllViewsInLayout();
				gasolineProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);				
				gasolineListView.onRefresh();
			}else{
				getGasolineTask();								
			}
		}else{
			if ( mGasolineTask != null ) { 
				mGasolineTask.cancel(true);
				mGasolineTask = null;												
			}	
			if(mCreateView){
				// The list is hidden only if an adapter was set, meaning it was filled at least
				// once.
				if (gasolineListView.getAdapter() != null){					
					gasolineListView.postInvalidate();
					gasolineListView.removeAllViewsInLayout();
					gasolineListView.setVisibility(View.GONE);
				}
				gasolineProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	public void getGasolineTask() {				
		mGasolineTask = new GasolineTask();		
		// From Honeycomb on, plain execute runs AsyncTasks one after another; the thread pool lets
		// this fetch run in parallel with them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mGasolineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
		 else 
			mGasolineTask.execute();		
	}
	private class GasolineTask extends AsyncTask<Object, Void, ArrayList<Gasoline>> {		
		@Override
		protected ArrayList<Gasoline> doInBackground(Object... params) {
			ArrayList<Gasoline> gasoline = null;
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					// Without a fix, 0.0, 0.0 makes getGasolines give every station a distance of
					// 0.
					gasoline = GasolineLPGItemAdapter.getGasolines(0.0,0.0,TSUtility.getInstance().getLanguage()); 												
				}else{
					GeoPoint p = mMyloc.getMyLocation();			
					// Micro-degrees divided by 1E6 give degrees; for example, 100523400 becomes
					// 100.5234.
					gasoline = GasolineLPGItemAdapter.getGasolines(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6,TSUtility.getInstance().getLanguage());										
				}
			}
			return gasoline;												
		}
		
		@Override
        protected void onPostExecute(ArrayList<Gasoline> gasolines) {	
			if (gasolines != null) {			
				sendObject(gasolines);
				if(mCreateView)
				{
					// Collections.sort is stable, so when all distances are 0 (no fix), stations
					// keep the order the server sent.
					Collections.sort(gasolines, new DistanceComparator());
					PullToRefreshListView gasolineListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					gasolineListView.setAdapter(new GasolineLPGItemAdapter(mActivity, R.layout.poi_pane, gasolines));					
					gasolineListView.onRefreshComplete();
					gasolineProgressbar.setVisibility(View.GONE);
					gasolineListView.setVisibility(View.VISIBLE);		
				}
			} else if (mCreateView) {
				// A failed load ends the refresh and leaves the list as it was.
				gasolineListView.onRefreshComplete();
				gasolineProgressbar.setVisibility(View.GONE);
				gasolineListView.setVisibility(View.VISIBLE);
			}
        }			
	}	
	
	public void sendObject(ArrayList<Gasoline> gasoline) {
		Message msg = Message.obtain();
		// Code 0 carries the station list, 1 carries a row position in arg1, and 2 carries only
		// the status change.
		msg.what = 0;
		msg.obj = gasoline;
		mHandler.sendMessage(msg);
	}
	
	public void sendPOIInformation(int position) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = position;
		mHandler.sendMessage(msg);
	}
	
	public void sendUpdateStatus() {
		Message msg = Message.obtain();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onDestroyView() {
		if ( mGasolineTask != null ) { 
			mGasolineTask.cancel(true);
			mGasolineTask = null;												
		}		
		// Later refresh or updateStatus calls then start only the task and do not touch the
		// released views.
		mCreateView = false;
		super.onDestroyView();
	}

}
