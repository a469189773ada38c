/*
 * Fetches Wikipedia places near the user through WikiItemAdapter.getWikis in a background
 * AsyncTask and shows them, nearest first, in a pull-to-refresh list that sits behind an enable
 * button tied to TSUtility's wiki-enable flag. The map view, location overlay and handler arrive
 * through newInstance. The handler receives each fetched list, clicked row positions and enable
 * changes. A load begins from the enable button, a pull, refresh() or updateStatus(). mCreateView
 * decides whether a result may update the views or only reaches the handler.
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

import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Fragment that lists Wikipedia places near the user. A fetched list always goes to the handler,
 * and it goes into the pull-to-refresh list only once the view has been created.
 */
public class WikiListView extends Fragment {
	/**
	 * Static, so newInstance sets these for every instance, and each call replaces the map,
	 * overlay and handler used by earlier fragments.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private static Handler mHandler;
	private WikiTask mWikiTask = null;
	private Activity mActivity;
	private View mView;
	/**
	 * True only between onCreateView and onDestroyView; refresh, updateStatus and onPostExecute
	 * test it before using any view.
	 */
	private boolean mCreateView = false;	
	private PullToRefreshListView wikiListView;
	private ProgressBar wikiProgressbar;
	private Button enableButton;
	
	
	public static WikiListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		WikiListView fragment = new WikiListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	// Orders the entries by ascending distance from the user.
	class DistanceComparator implements Comparator<POI> {
	    @Override
	    public int compare(POI s1, POI s2) {
	    	// getWikis leaves mDistance at 0 for every place when the position is unknown; all
	    	// ties then give 0, and the stable sort keeps the service's order.
	    	return s1.mDistance < s2.mDistance ? -1 : (s1.mDistance > s2.mDistance ? 1 : 0);
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Set before updateStatus runs at the end of this method, so it takes the branch that
		// updates the views.
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		wikiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		wikiProgressbar = ((ProgressBar) mView.findViewById(R.id.progressbar));
		wikiProgressbar.setVisibility(View.GONE);	
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stores the enabled flag, starts a load without cancelling any running one, and
				// notifies the handler with what 2.
				TSUtility.getInstance().setWikiEnable(true);
				enableButton.setVisibility(View.GONE);
				wikiProgressbar.setVisibility(View.VISIBLE);
				getWikiTask();		
				sendUpdateStatus();				
			}			
		});
		
		wikiListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	// A cancelled AsyncTask never reaches onPostExecute, so cancelling here leaves
            	// only the newest load able to fill the list.
            	if ( mWikiTask != null ) { 
    				mWikiTask.cancel(true);
    				mWikiTask = null;				
    			}
            	getWikiTask();
            }
        });		
		
		wikiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
            {
            	final POI temp = (POI) arg0.getItemAtPosition(arg2);
				// mLocation is already a GeoPoint, set from the service's lat and lng in getWikis.
				mMapView.getController().animateTo(temp.mLocation);
				// Location follow would pull the map back to the user, so it is turned off after
				// centring on the entry.
				mMyloc.disableFollowLocation();
				sendPOIInformation(arg2);
            }
		});
		
		// Must follow the listener setup: its enabled branch calls the list's onRefresh, which
		// starts the load through the refresh listener.
		updateStatus();
		
		return mView;
	}
	
	public void refresh() {
		if ( mWikiTask != null ) { 
			mWikiTask.cancel(true);
			mWikiTask = null;												
		}
		// With a view, onRefresh shows the list's refreshing state and starts the load through the
		// listener; without one the task starts directly and only the handler receives its list.
		if(mCreateView){
    		wikiProgressbar.setVisibility(View.VISIBLE);
    		wikiListView.onRefresh();
    	}else{
    		getWikiTask();
    	}	
	}
	
	public void updateStatus() {
		if(TSUtility.getInstance().getWikiEnable()){
			if(mCreateView){						
				// Clears the old rows while the new load runs.
				wikiListView.removeAllViewsInLayout();
				wikiProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);				
				wikiListView.onRefresh();
			}else{
				getWikiTask();								
			}
		}else{
			// Stops a late result from filling the list after Wikipedia places were turned off.
			if ( mWikiTask != null ) { 
				mWikiTask.cancel(true);
				mWikiTask = null;												
			}	
			if(mCreateView){
				// Only a list that already has an adapter is cleared and hidden.
				if (wikiListView.getAdapter() != null){					
					wikiListView.postInvalidate();
					wikiListView.removeAllViewsInLayout();
					wikiListView.setVisibility(View.GONE);
				}
				wikiProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);				
			}
		}
	}
	/**
	 * execute() runs AsyncTasks one at a time from Honeycomb on, so the thread pool lets this
	 * fetch run beside other tasks; mWikiTask keeps only the newest one.
	 */
	public void getWikiTask() {						
		mWikiTask = new WikiTask();		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			mWikiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);				
		 else 
			mWikiTask.execute();		
	}
	
	private class WikiTask extends AsyncTask<Object, Void, ArrayList<POI>> {		
		@Override
		protected ArrayList<POI> doInBackground(Object... params) {
			ArrayList<POI> wiki = null;
			// With no overlay the task returns null, and onPostExecute then sends nothing and
			// only ends the refresh.
			if(mMyloc != null){
				if(mMyloc.getMyLocation() == null){
					// With no fix, 0.0, 0.0 tells getWikis the position is unknown, so no
					// distances are computed.
					wiki = WikiItemAdapter.getWikis(0.0,0.0,TSUtility.getInstance().getLanguage()); 												
				}else{
					GeoPoint p = mMyloc.getMyLocation();			
					// E6 coordinates are millionths of a degree: 100523186 divided by 1E6 gives
					// 100.523186.
					wiki = WikiItemAdapter.getWikis(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6,TSUtility.getInstance().getLanguage());
					
				}
			}
			return wiki;												
		}
		
		@Override
        protected void onPostExecute(ArrayList<POI> wikis) {	
			if (wikis != null) {			
				// The handler gets this same list object, which the sort below reorders in place.
				sendObject(wikis);
				if(mCreateView)
				{
					Collections.sort(wikis, new DistanceComparator());
					PullToRefreshListView wikiListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					// Each load builds a new adapter over the sorted list in place of the previous
					// one.
					wikiListView.setAdapter(new WikiItemAdapter(mActivity, R.layout.poi_pane, wikis));					
					wikiListView.onRefreshComplete();
					wikiProgressbar.setVisibility(View.GONE);
					wikiListView.setVisibility(View.VISIBLE);		
				}
			} else if (mCreateView) {
				// A failed load ends the refresh and leaves the list as it was.
				wikiListView.onRefreshComplete();
				wikiProgressbar.setVisibility(View.GONE);
				wikiListView.setVisibility(View.VISIBLE);
			}
        }			
	}
	
	public void sendObject(ArrayList<POI> wiki) {
		Message msg = Message.obtain();
		// The handler tells messages apart by what: 0 is the list, 1 is a clicked row
		// position in arg1, 2 is an enable-status change.
		msg.what = 0;
		msg.obj = wiki;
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
		// Cancelling keeps onPostExecute off the views being destroyed, and clearing mCreateView
		// makes later refresh and updateStatus calls skip the views.
		if ( mWikiTask != null ) { 
			mWikiTask.cancel(true);
			mWikiTask = null;												
		}		
		mCreateView = false;
		super.onDestroyView();
	}
}
