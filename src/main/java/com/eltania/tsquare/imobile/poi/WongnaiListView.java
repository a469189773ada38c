/*
 * Lists nearby Wongnai restaurants in a pull-to-refresh list and reports them to a handler
 * supplied by the caller. newInstance puts the map view, location overlay and handler in static
 * fields, so they must be set before the view or a load needs them. A load starts in
 * getWongnaiTask, either directly or through the list's refresh listener. The background task asks
 * WongnaiItemAdapter for entries around the user's position, and onPostExecute sends any non-null
 * list to the handler but sorts and shows it only while mCreateView is true.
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
 * Fragment that lists Wongnai restaurants near the user. A fetched list always goes to the
 * handler, and it goes into the pull-to-refresh list only once the view has been created.
 */
public class WongnaiListView extends Fragment {
	/**
	 * These three are static, so every instance shares the values from the latest newInstance
	 * call.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private static Handler mHandler;
	private WongnaiTask mWongnaiTask = null;
	private Activity mActivity;
	private View mView;
	/**
	 * True from onCreateView until onDestroyView; every view access checks it, since refresh,
	 * updateStatus and task results can come while no view exists.
	 */
	private boolean mCreateView = false;	
	private PullToRefreshListView wongnaiListView;
	private ProgressBar wongnaiProgressbar;
	private Button enableButton;
	
	
	public static WongnaiListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		WongnaiListView fragment = new WongnaiListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	// Orders the entries by ascending distance from the user.
	class DistanceComparator implements Comparator<Wongnai> {
	    @Override
	    public int compare(Wongnai s1, Wongnai s2) {
	    	// Compares rather than subtracts because distances are doubles: 120.5 against 300
	    	// gives -1. Entries with distance 0 (no known position) sort first.
	    	return s1.distance < s2.distance ? -1 : (s1.distance > s2.distance ? 1 : 0);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before the updateStatus call at the end, so that call takes the branches that touch
		// the views.
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		wongnaiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		wongnaiProgressbar = ((ProgressBar) mView.findViewById(R.id.progressbar));
		wongnaiProgressbar.setVisibility(View.GONE);	
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setWongnaiEnable(true);
				enableButton.setVisibility(View.GONE);
				wongnaiProgressbar.setVisibility(View.VISIBLE);
				// The load starts first, and then the handler gets what 2 to learn that the enable
				// state changed.
				getWongnaiTask();		
				sendUpdateStatus();				
			}			
		});
		
		wongnaiListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// A cancelled AsyncTask does not run onPostExecute, so an older load cannot
            	// replace the newer result.
            	if ( mWongnaiTask != null ) { 
    				mWongnaiTask.cancel(true);
    				mWongnaiTask = null;				
    			}
            	getWongnaiTask();
            }
        });		
		
		wongnaiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
            {
            	// arg2 is the tapped row's position, which is also the position sent to the
            	// handler below.
            	final Wongnai temp = (Wongnai) arg0.getItemAtPosition(arg2);
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				// Location follow would pull the map back to the user, so it is turned off after
				// centring on the entry.
				mMyloc.disableFollowLocation();
				sendPOIInformation(arg2);
            }
		});
		
		updateStatus();
		
		return mView;
	}
	
	/**
	 * With a view, the list's onRefresh starts the load through the refresh listener. Without one,
	 * the task starts directly, so the handler still gets the list.
	 */
	public void refresh() {
		if ( mWongnaiTask != null ) { 
			mWongnaiTask.cancel(true);
			mWongnaiTask = null;												
		}
		if(mCreateView){
    		wongnaiProgressbar.setVisibility(View.VISIBLE);
    		wongnaiListView.onRefresh();
    	}else{
    		getWongnaiTask();
    	}	
	}
	
	/**
	 * When enabled, this reloads by the same two paths as refresh. When disabled, it cancels any
	 * running task and, if a view exists, hides the list and shows the enable button.
	 */
	public void updateStatus() {
		if(TSUtility.getInstance().getWongnaiEnable()){
			if(mCreateView){						
				wongnaiListView.removeAllViewsInLayout();
				wongnaiProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);				
				wongnaiListView.onRefresh();
			}else{
				getWongnaiTask();								
			}
		}else{
			if ( mWongnaiTask != null ) { 
				mWongnaiTask.cancel(true);
				mWongnaiTask = null;												
			}	
			if(mCreateView){
				if (wongnaiListView.getAdapter() != null){					
					wongnaiListView.postInvalidate();
					wongnaiListView.removeAllViewsInLayout();
					wongnaiListView.setVisibility(View.GONE);
				}
				wongnaiProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);				
			}
		}
	}
	public void getWongnaiTask() {						
		mWongnaiTask = new WongnaiTask();		
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool is requested
		// explicitly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mWongnaiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
		 else 
			mWongnaiTask.execute();		
	}
	
	private class WongnaiTask extends AsyncTask<Object, Void, ArrayList<Wongnai>> {		
		@Override
		protected ArrayList<Wongnai> doInBackground(Object... params) {
			ArrayList<Wongnai> wongnai = null;
			// With no overlay the task returns null, and onPostExecute then sends nothing and
			// only ends the refresh.
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					// With no fix yet, the position 0,0 is sent, and the entries' distances come
					// back as 0.
					wongnai = WongnaiItemAdapter.getWongnais(0.0,0.0,TSUtility.getInstance().getLanguage()); 												
				}else{
					GeoPoint p = mMyloc.getMyLocation();			
					// The E6 integers become degrees here, so 13756331 becomes 13.756331.
					wongnai = WongnaiItemAdapter.getWongnais(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6,TSUtility.getInstance().getLanguage());
					
				}
			}
			return wongnai;												
		}
		
		@Override
        protected void onPostExecute(ArrayList<Wongnai> wongnais) {	
			if (wongnais != null) {			
				// The list is sent whether or not a view exists. It is the same object that is
				// sorted in place below.
				sendObject(wongnais);
				if(mCreateView)
				{
					Collections.sort(wongnais, new DistanceComparator());
					PullToRefreshListView wongnaiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					wongnaiListView.setAdapter(new WongnaiItemAdapter(mActivity, R.layout.poi_pane, wongnais));					
					wongnaiListView.onRefreshComplete();
					wongnaiProgressbar.setVisibility(View.GONE);
					wongnaiListView.setVisibility(View.VISIBLE);		
				}
			} else if (mCreateView) {
				// A failed load ends the refresh and leaves the list as it was.
				wongnaiListView.onRefreshComplete();
				wongnaiProgressbar.setVisibility(View.GONE);
				wongnaiListView.setVisibility(View.VISIBLE);
			}
        }			
	}
	
	public void sendObject(ArrayList<Wongnai> wongnai) {
		Message msg = Message.obtain();
		// The handler tells messages apart by what: 0 is the list, 1 is a clicked row
		// position in arg1, 2 is an enable-status change.
		msg.what = 0;
		msg.obj = wongnai;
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
		// Cancelling keeps a late result from touching views being torn down. After mCreateView is
		// cleared, later loads only reach the handler.
		if ( mWongnaiTask != null ) { 
			mWongnaiTask.cancel(true);
			mWongnaiTask = null;												
		}		
		mCreateView = false;
		super.onDestroyView();
	}
}
