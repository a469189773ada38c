/*
 * Shows a pull-to-refresh list of E85 stations, filled only after the user turns the feature on
 * with the button; the on/off flag is kept in TSUtility. Each load runs as a background
 * GasolineTask that fetches stations for the overlay's current position. The task passes the list
 * to the shared Handler, sorts it by distance and binds it to the list. Tapping a row moves the
 * map to that station and reports the row position. The map, overlay and Handler are static and
 * must be set through newInstance before any view or task uses them.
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

public class GasolineE85ListView extends Fragment {
	/**
	 * Static, so these three are shared by every instance of this fragment, and each newInstance
	 * call replaces them for all instances.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private static Handler mHandler;
	private GasolineTask mGasolineTask = null;
	private Activity mActivity;
	private View mView;
	/**
	 * True only between onCreateView and onDestroyView. Methods called from outside check it
	 * before touching a view field, since those fields are unset or stale at other times.
	 */
	private boolean mCreateView = false;	
	private PullToRefreshListView gasolineListView;
	private ProgressBar gasolineProgressbar;
	private Button enableButton;
	
	
	/**
	 * Use this instead of the constructor, because the task and the click handler read the static
	 * map, overlay and Handler that are set here.
	 */
	public static GasolineE85ListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		GasolineE85ListView fragment = new GasolineE85ListView();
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
				// The flag is stored first, so the updateStatus call at the end of any later
				// onCreateView takes the enabled branch.
				TSUtility.getInstance().setGasolineE85Enable(true);
				enableButton.setVisibility(View.GONE);
				gasolineProgressbar.setVisibility(View.VISIBLE);
				getGasolineTask();		
				// Code 2 only reports the change of status; the load itself was started on the
				// line before.
				sendUpdateStatus();				
			}			
		});
		
		gasolineListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// Cancelling before restarting keeps at most one task tracked. A cancelled
            	// AsyncTask does not reach onPostExecute, so an older, slower response cannot
            	// replace a newer list.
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
				mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
				mMyloc.disableFollowLocation();
				sendPOIInformation(arg2);
            }
		});
		
		// Runs last, after every listener is set, because the enabled branch triggers the list's
		// refresh, and that refresh needs the refresh listener above.
		updateStatus();
		
		return mView;
	}
	
	/**
	 * With a view, the reload goes through the list's own refresh, so its refreshing state and the
	 * listener stay in step. Without a view, only the task runs, and only its Handler message has
	 * any effect.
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
	
	/**
	 * Brings the screen in line with the stored flag. If enabled, it clears the rows and starts a
	 * load; if disabled, it cancels any load and shows the button again.
	 */
	public void updateStatus() {
		if(TSUtility.getInstance().getGasolineE85Enable()){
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
				// The list is hidden only if it ever had an adapter, so a list that was never
				// filled is left as it is.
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
		// this fetch run beside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mGasolineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
		 else 
			mGasolineTask.execute();		
	}
	
	private class GasolineTask extends AsyncTask<Object, Void, ArrayList<Gasoline>> {		
		@Override
		protected ArrayList<Gasoline> doInBackground(Object... params) {
			ArrayList<Gasoline> gasoline = null;
			// With no overlay the task returns null, and onPostExecute then sends nothing and
			// only ends the refresh.
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					gasoline = GasolineE85ItemAdapter.getGasolines(0.0,0.0,TSUtility.getInstance().getLanguage()); 												
				}else{
					GeoPoint p = mMyloc.getMyLocation();			
					// getLatitudeE6 returns micro-degrees, so dividing by 1E6 gives degrees; for
					// example, 13756331 becomes 13.756331.
					gasoline = GasolineE85ItemAdapter.getGasolines(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6,TSUtility.getInstance().getLanguage());
					
				}
			}
			return gasoline;												
		}
		
		@Override
        protected void onPostExecute(ArrayList<Gasoline> gasolines) {	
			if (gasolines != null) {			
				// Sent even when no view exists; for a load started without a view, this message
				// is its only effect.
				sendObject(gasolines);
				if(mCreateView)
				{
					// The list is sorted in place after it is sent, so the message and the adapter
					// refer to the same list object.
					Collections.sort(gasolines, new DistanceComparator());
					PullToRefreshListView gasolineListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					gasolineListView.setAdapter(new GasolineE85ItemAdapter(mActivity, R.layout.poi_pane, gasolines));					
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
		// Codes used here: 0 carries the station list in obj, 1 carries a row position in arg1,
		// and 2 carries nothing.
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
		// Cleared so that later refresh or updateStatus calls only start a task and leave the
		// destroyed views alone.
		mCreateView = false;
		super.onDestroyView();
	}
}
