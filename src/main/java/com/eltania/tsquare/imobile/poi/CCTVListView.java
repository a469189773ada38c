/*
 * Lists traffic cameras sorted by distance and feeds them to the map screen through a Handler.
 * newInstance stores the map view, location overlay and handler in static fields, so every
 * instance shares the last ones given. CCTVTask fetches the cameras for the current location. Its
 * result goes to the handler as message 0 and, while the views exist, into the list. mCreateView
 * records whether the views exist, and refresh and updateStatus use it to either drive the list's
 * own refresh or just start the task.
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

public class CCTVListView extends Fragment{

	private Activity mActivity;
	private View mView;
    private PullToRefreshListView cctvListView;
    private CCTVTask mCCTVTask = null;
    private ProgressBar cctvProgressbar;
    private Button enableButton;
    /**
     * Static, so they outlive the fragment and are replaced for all instances on each newInstance
     * call; the send methods need mHandler to have been set there.
     */
    private static TSMapView mMapView = null;
    private static MyLocationNewOverlay mMyloc = null;
    private static Handler mHandler = null;
    
    /**
     * True from onCreateView to onDestroyView; every access to a view field is guarded by it,
     * since those fields are stale or null outside that span.
     */
    private boolean mCreateView = false;
    
	public static CCTVListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) 
	{
		
		final CCTVListView fragment = new CCTVListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	    Bundle savedInstanceState) 
    {
    	mCreateView = true;
    
		mActivity = getActivity();
    	mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);    	    
    	
    	// Get views
    	cctvListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
        cctvProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
        cctvProgressbar.setVisibility(View.GONE);
    	enableButton = (Button) mView.findViewById(R.id.enablebutton);
    	enableButton.setVisibility(View.VISIBLE); 
    	
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The enabled flag is saved before the load starts, so a later updateStatus keeps
            	// loading; the handler is then told with message 2.
            	TSUtility.getInstance().setCCTVEnable(true);
            	enableButton.setVisibility(View.GONE);           	
            	cctvProgressbar.setVisibility(View.VISIBLE);
            	getCCTVTask();
            	sendUpdateStatus();
            }
        }); 	

		cctvListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {

				// The old task is cancelled so its onPostExecute never runs over the new result.
				if (mCCTVTask != null) 
				{
					mCCTVTask.cancel(true);
					mCCTVTask = null;
				}
				getCCTVTask();
			}
		});	
		
		cctvListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
				// Animate map
				final CCTV temp = (CCTV) parent.getItemAtPosition(position);				
			    mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));			    
			    // Following is turned off so the map stays on the tapped camera instead of
			    // returning to the user.
			    mMyloc.disableFollowLocation();
			    
			    // Ask the handler to show the POI information
			    sendPOIInformation(position);
				}
			});		
		
		updateStatus();
		return mView;
    }
    
    public void refresh()
    {
		if (mCCTVTask != null) 
		{
			mCCTVTask.cancel(true);
			mCCTVTask = null;
		}
		
		if (mCreateView) {
	    	cctvProgressbar.setVisibility(View.VISIBLE);
			// Goes through the list's own refresh, whose listener set in onCreateView starts the
			// task; without views the task is started directly, and its result only reaches the
			// handler.
			cctvListView.onRefresh();
		} else
			getCCTVTask();
    }
    
    public void updateStatus()
    {
	    if (TSUtility.getInstance().getCCTVEnable())
	    {
	    	if (mCreateView) {
		    	cctvListView.removeAllViewsInLayout();
		    	cctvProgressbar.setVisibility(View.VISIBLE);
		    	enableButton.setVisibility(View.GONE);
		    	cctvListView.onRefresh();
	    	} else
	    		getCCTVTask();
	    }
	    else
	    {
	    	// Cancel task
			if (mCCTVTask != null) 
			{
				mCCTVTask.cancel(true);
				mCCTVTask = null;
			}
	    	
			if (mCreateView) {
		    	if (cctvListView.getAdapter() != null)
		    	{
		    		cctvListView.postInvalidate();
		    		cctvListView.removeAllViewsInLayout();
		    		cctvListView.setVisibility(View.GONE);	
		    	}
		    	
		    	cctvProgressbar.setVisibility(View.GONE);
		    	enableButton.setVisibility(View.VISIBLE);
			}
	    }
    }
    
    public void getCCTVTask()
    {
		mCCTVTask = new CCTVTask();
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, and
        // the thread pool keeps this fetch from waiting behind other AsyncTasks. No earlier task
        // is cancelled here, so callers do that first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        	mCCTVTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	mCCTVTask.execute();
    }
    
	private class CCTVTask extends 
	AsyncTask<Object, Void, ArrayList<CCTV>> {
		
		@Override
		protected ArrayList<CCTV> doInBackground(Object... params) 
		{
			ArrayList<CCTV> cctv = null;
			
			// With no location overlay the result is null, and onPostExecute only ends the refresh.
			if (mMyloc != null)
			{
				if (mMyloc.getMyLocation() == null)
					cctv = CCTVItemAdapter.getCCTVs(0,0, TSUtility.getInstance().getLanguage());
				else
				{
					final GeoPoint p = mMyloc.getMyLocation();
					// The overlay gives coordinates as integer microdegrees: 13756331 / 1E6 =
					// 13.756331 degrees.
					cctv = CCTVItemAdapter.getCCTVs(p.getLatitudeE6()/1E6,p.getLongitudeE6()/1E6, TSUtility.getInstance().getLanguage());
				}
			}
			
			return cctv;
		}
		
		@Override
		protected void onPostExecute(ArrayList<CCTV> cctvs)
		{			
			if (cctvs != null)
			{
				// An empty list turns the feature off, warns through message 3 and shows the
				// enable button again.
				if (cctvs.size() == 0)
				{
			    	TSUtility.getInstance().setCCTVEnable(false);
			    	sendCCTVInActiveWarning();

			    	if (mCreateView) {
				    	enableButton.setVisibility(View.VISIBLE);
				    	cctvProgressbar.setVisibility(View.GONE);  
			    	}
				}
				else
				{	
					// msg.obj is this same list, not a copy, and it is sorted in place just below
					// when the views exist.
					sendObject(cctvs);
					
					if (mCreateView) {
						// Sort Distance	
						Collections.sort(cctvs, new DistanceComparator());			
						final PullToRefreshListView cctvListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
						cctvListView.setAdapter(new CCTVItemAdapter(mActivity, R.layout.poi_pane, cctvs));
	                	cctvListView.onRefreshComplete();
	                	cctvListView.setVisibility(View.VISIBLE);
	                	cctvProgressbar.setVisibility(View.GONE);
					}

				}		
			}
			else if (mCreateView)
			{
				// A failed load ends the refresh and leaves the list as it was.
				cctvListView.onRefreshComplete();
				cctvListView.setVisibility(View.VISIBLE);
				cctvProgressbar.setVisibility(View.GONE);
			}
		}	
	}	

	public void sendObject(ArrayList<CCTV> cctv)
    {	
	    Message msg = Message.obtain();
	    // Message codes used here: 0 carries the camera list in obj, 1 the tapped row position in
	    // arg1, 2 a status change, 3 a no-camera warning.
	    msg.what = 0;
	    msg.obj = cctv;
	    mHandler.sendMessage(msg);
    }
	
	public void sendPOIInformation(int index)
    {	
	    Message msg = Message.obtain();
	    msg.what = 1;
	    msg.arg1 = index;
	    mHandler.sendMessage(msg);
    }
	
	public void sendUpdateStatus()
	{
	    Message msg = Message.obtain();
	    msg.what = 2;
	    mHandler.sendMessage(msg);		
	}
	
	public void sendCCTVInActiveWarning()
	{
	    Message msg = Message.obtain();
	    msg.what = 3;
	    mHandler.sendMessage(msg);		
	}

	@Override
	public void onDestroyView()
	{
		if (mCCTVTask != null) 
		{
			mCCTVTask.cancel(true);
			mCCTVTask = null;
		}
		
		mCreateView = false;
		
		super.onDestroyView();
		
	}
	
	class DistanceComparator implements Comparator<CCTV> {		 
		@Override
		public int compare(CCTV cctv1,CCTV cctv2) 
		{
	         // Ascending by distance, so 1.2 comes before 3.4. With no location every distance is
	         // 0, and Collections.sort, being stable, keeps the server order.
	         return cctv1.distance < cctv2.distance ? -1 : cctv1.distance > cctv2.distance? 1:0;
		}
	}
}
