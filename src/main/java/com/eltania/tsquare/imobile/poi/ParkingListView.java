/*
 * Fetches NPD parkings around the user in a background AsyncTask and shows them, nearest first, in
 * a pull-to-refresh list that sits behind an enable button tied to TSUtility's parking-enable
 * flag. The map view, location overlay and handler come in through newInstance. The handler
 * receives each fetched list, clicked row positions and enable changes. A load starts from the
 * enable button, a pull, refresh() or updateStatus(). mCreateView decides whether a result may
 * touch the views or only reaches the handler.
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

/**
 * Fragment that lists NPD parkings. A fetched list always goes to the handler, and it goes into
 * the pull-to-refresh list only once the view has been created.
 */
public class ParkingListView extends Fragment {
	/**
	 * Static, so newInstance sets these for every instance of this fragment, and a later call
	 * replaces the map, overlay and handler that earlier fragments use.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private static Handler mHandler;
	private ParkingTask mParkingTask = null;
	private Activity mActivity;
	private View mView;
	/**
	 * True from onCreateView until onDestroyView; refresh, updateStatus and onPostExecute check it
	 * before touching any view.
	 */
	private boolean mCreateView = false;	
	private PullToRefreshListView parkingListView;
	private ProgressBar parkingProgressbar;
	private Button enableButton;
	
	
	public static ParkingListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		ParkingListView fragment = new ParkingListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	// Orders the entries by ascending distance from the user.
	class DistanceComparator implements Comparator<Parking> {
	    @Override
	    public int compare(Parking s1, Parking s2) {
	    	// Ties give 0, and Collections.sort is stable, so entries at equal distance keep the
	    	// order the fetch returned.
	    	return s1.distance < s2.distance ? -1 : (s1.distance > s2.distance ? 1 : 0);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set first so that updateStatus, called at the end of this method, takes the branch that
		// updates the views.
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		parkingListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		parkingProgressbar = ((ProgressBar) mView.findViewById(R.id.progressbar));
		parkingProgressbar.setVisibility(View.GONE);	
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stores the enabled flag, starts a load without cancelling any running one, then
				// tells the handler with what 2.
				TSUtility.getInstance().setParkingEnable(true);
				enableButton.setVisibility(View.GONE);
				parkingProgressbar.setVisibility(View.VISIBLE);
				getParkingTask();		
				sendUpdateStatus();				
			}			
		});
		
		parkingListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// A pull replaces any load in flight; a cancelled AsyncTask never reaches
            	// onPostExecute, so only the newest result fills the list.
            	if ( mParkingTask != null ) { 
    				mParkingTask.cancel(true);
    				mParkingTask = null;				
    			}
            	getParkingTask();
            }
        });		
		
		parkingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
            {
            	final Parking temp = (Parking) arg0.getItemAtPosition(arg2);
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				// Location follow would pull the map back to the user, so it is turned off after
				// centring on the entry.
				mMyloc.disableFollowLocation();
				sendPOIInformation(arg2);
            }
		});
		
		// Runs after the listeners are set, because its enabled branch calls the list's onRefresh,
		// which starts the load through the refresh listener above.
		updateStatus();
		
		return mView;
	}
	
	public void refresh() {
		if ( mParkingTask != null ) { 
			mParkingTask.cancel(true);
			mParkingTask = null;												
		}
		// With a view, the list's onRefresh shows its refreshing state and starts the load through
		// the listener; without one the load runs directly and its result only reaches the
		// handler.
		if(mCreateView){
    		parkingProgressbar.setVisibility(View.VISIBLE);
    		parkingListView.onRefresh();
    	}else{
    		getParkingTask();
    	}	
	}
	
	public void updateStatus() {
		if(TSUtility.getInstance().getParkingEnable()){
			if(mCreateView){						
				// Drops the old rows while the new load runs.
				parkingListView.removeAllViewsInLayout();
				parkingProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);				
				parkingListView.onRefresh();
			}else{
				getParkingTask();								
			}
		}else{
			// Cancelling here stops a late result from filling the list after parking was turned
			// off.
			if ( mParkingTask != null ) { 
				mParkingTask.cancel(true);
				mParkingTask = null;												
			}	
			if(mCreateView){
				// Only a list that has had an adapter set is cleared and hidden.
				if (parkingListView.getAdapter() != null){					
					parkingListView.postInvalidate();
					parkingListView.removeAllViewsInLayout();
					parkingListView.setVisibility(View.GONE);
				}
				parkingProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);				
			}
		}
	}
	/**
	 * Since Honeycomb, execute() runs AsyncTasks one at a time, so the thread pool lets this load
	 * run beside other tasks. mParkingTask keeps only the newest task.
	 */
	public void getParkingTask() {						
		mParkingTask = new ParkingTask();		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mParkingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
		 else 
			mParkingTask.execute();		
	}
	
	private class ParkingTask extends AsyncTask<Object, Void, ArrayList<Parking>> {		
		@Override
		protected ArrayList<Parking> doInBackground(Object... params) {
			ArrayList<Parking> parking = null;
			// With no overlay the task returns null, and onPostExecute then sends nothing and
			// only ends the refresh.
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					// When the overlay has no fix yet, 0.0, 0.0 is passed in place of a position.
					parking = ParkingItemAdapter.getParkings(0.0,0.0,TSUtility.getInstance().getLanguage()); 												
				}else{
					GeoPoint p = mMyloc.getMyLocation();			
					// E6 values are millionths of a degree, so a latitude of 13756331 divided by
					// 1E6 gives 13.756331.
					parking = ParkingItemAdapter.getParkings(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6,TSUtility.getInstance().getLanguage());
					
				}
			}
			return parking;												
		}
		
		@Override
        protected void onPostExecute(ArrayList<Parking> parkings) {	
			if (parkings != null) {			
				// The handler gets this same list object, which the sort below then reorders in
				// place.
				sendObject(parkings);
				if(mCreateView)
				{
					Collections.sort(parkings, new DistanceComparator());
					PullToRefreshListView parkingListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					// Each load builds a new adapter over the sorted list, replacing the previous
					// one.
					parkingListView.setAdapter(new ParkingItemAdapter(mActivity, R.layout.poi_pane, parkings));					
					parkingListView.onRefreshComplete();
					parkingProgressbar.setVisibility(View.GONE);
					parkingListView.setVisibility(View.VISIBLE);		
				}
			} else if (mCreateView) {
				// A failed load ends the refresh and leaves the list as it was.
				parkingListView.onRefreshComplete();
				parkingProgressbar.setVisibility(View.GONE);
				parkingListView.setVisibility(View.VISIBLE);
			}
        }			
	}
	
	public void sendObject(ArrayList<Parking> parking) {
		Message msg = Message.obtain();
		// The handler tells messages apart by what: 0 is the list, 1 is a clicked row
		// position in arg1, 2 is an enable-status change.
		msg.what = 0;
		msg.obj = parking;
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
		// Cancelling keeps onPostExecute from running against views being destroyed, and clearing
		// mCreateView sends later refresh and updateStatus calls down the branch without views.
		if ( mParkingTask != null ) { 
			mParkingTask.cancel(true);
			mParkingTask = null;												
		}		
		mCreateView = false;
		super.onDestroyView();
	}
}
