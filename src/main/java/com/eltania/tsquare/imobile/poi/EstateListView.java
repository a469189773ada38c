/*
 * Fragment listing estates, with the same enable button, progress bar and pull-to-refresh flow as
 * the culture list, but loading from a local file and able to load without a view. mCreateView
 * records whether views exist, from onCreateView until onDestroyView. refresh and updateStatus use
 * it either to drive the list's refresh or, with no view, to start an EstateTask directly so the
 * handler still receives the estates. Results go to the static handler (what 0 for the list, 1 for
 * a tapped position, 2 when the layer is enabled) and are sorted by distance and shown only while
 * a view exists.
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

public class EstateListView extends Fragment {
	
	private PullToRefreshListView estateListView;
	private Button enableButton;
	private ProgressBar estateProgressbar; 
	private Activity mActivity;
	private EstateTask mEstateTask = null;
	/**
	 * Guards every view access, because refresh and updateStatus can be called while no view
	 * exists.
	 */
	private boolean mCreateView = false;
	
	/**
	 * Static and shared by all instances; newInstance overwrites them each time it is called.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private View mView;
	private static Handler mHandler;
	
	public static EstateListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		EstateListView fragment = new EstateListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		estateListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		estateProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
		estateProgressbar.setVisibility(View.GONE);
		
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TSUtility.getInstance().setEstateEnable(true);
				enableButton.setVisibility(View.GONE);
				estateProgressbar.setVisibility(View.VISIBLE);
				
				// The load starts before the enable message is sent, so the handler hears of the
				// layer once its data is on the way.
				getEstateTask();
				sendUpdateStatus();
			}
		});
		
		estateListView.setOnRefreshListener( new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Cancelling the old task keeps a stale onPostExecute from replacing the newer
				// list.
				if(mEstateTask != null) {
					mEstateTask.cancel(true);
					mEstateTask = null;
				}
				getEstateTask();
			}
		});
		
		estateListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	    Estate  temp = (Estate) parent.getItemAtPosition(position);
		            mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
		            // Stops follow mode so the map stays on the tapped estate.
		            mMyloc.disableFollowLocation();
		            sendPOIInformation(position);
		    }
		});
		updateStatus();
		return mView;
	}
	 
	/**
	 * Restarts the load. With a view it goes through the list's refresh so the indicator shows;
	 * without one, only the handler gets the result.
	 */
	public void refresh() {
		if(mEstateTask != null) {
			mEstateTask.cancel(true);
			mEstateTask = null;
		}
		if(mCreateView) {
			estateProgressbar.setVisibility(View.VISIBLE);
			estateListView.onRefresh();
		} else {
			getEstateTask();
		}
	}
	
	public void updateStatus() {
		if(TSUtility.getInstance().getEstateEnable()) {
			if(mCreateView) {
				estateListView.removeAllViewsInLayout();
				estateProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				estateListView.onRefresh();
			} else {
				// With no view, the task still runs, and its result is only sent to the handler.
				getEstateTask();
			}
		} else {
			if(mEstateTask != null) {
				mEstateTask.cancel(true);
				mEstateTask = null;
			}
			// Without a view only the task is cancelled, because there are no widgets to reset.
			if(mCreateView) {
				if(estateListView.getAdapter() != null) {
					estateListView.postInvalidate();
					estateListView.removeAllViewsInLayout();
					estateListView.setVisibility(View.GONE);
				}
				estateProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Creates and starts a new task and stores it in mEstateTask, so that later refresh, disable
	 * or view destruction can cancel it.
	 */
	public void getEstateTask() {
		mEstateTask = new EstateTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mEstateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mEstateTask.execute();
		} 
	}
	
	/**
	 * what 0 carries the estate list in obj. When a view exists, this same object is then sorted
	 * in place before the adapter is built.
	 */
	public void sendObject(ArrayList<Estate> estate) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = estate;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * arg1 is the adapter position, which follows the distance-sorted order.
	 */
	public void sendPOIInformation(int index) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = index;
		mHandler.sendMessage(msg);
	}
	
	public void sendUpdateStatus() {
		Message msg = Message.obtain();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void onDestroyView() {
		if(mEstateTask != null) {
			mEstateTask.cancel(true);
			mEstateTask = null;
		}
		// Cleared so that refreshes after this point skip the destroyed widgets and only notify
		// the handler.
		mCreateView = false;
		super.onDestroyView();
	}
	
	private class EstateTask extends AsyncTask<Object, Void, ArrayList<Estate>> {
		@Override
		protected ArrayList<Estate> doInBackground(Object... params) {
			ArrayList<Estate> estate = null;
			if(mMyloc != null) {
				if(mMyloc.getMyLocation() == null) {
					estate = EstateItemAdapter.getEstates(0, 0);
				} else {
					// Microdegrees divided by 1E6 give degrees, e.g. 13756331 becomes 13.756331.
					estate = EstateItemAdapter.getEstates(mMyloc.getMyLocation().getLatitudeE6() / 1E6, mMyloc.getMyLocation().getLongitudeE6() / 1E6);
				}
			}
			return estate;
		}
		 
		@Override
		protected void onPostExecute(ArrayList<Estate> estates) {
			// A null result (no overlay or no application context) sends nothing and leaves the
			// views unchanged.
			if (estates != null) {
				sendObject(estates);
				if(mCreateView) {
					// Sorts nearest first. Collections.sort is stable, so when the distance is
					// unknown every estate is 0 and file order is kept.
					Collections.sort(estates, new DistanceComparator());
					
					estateListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
					estateListView.setAdapter(new EstateItemAdapter(mActivity, R.layout.poi_pane, estates));
					estateListView.onRefreshComplete();
					estateListView.setVisibility(View.VISIBLE);
					estateProgressbar.setVisibility(View.GONE);
				}
			}
		}
	}
	
	class DistanceComparator implements Comparator<Estate> {
	    /**
	     * Compare two Estate's, returning a value indicating which is less.
	     */
	    public int compare(Estate estate1, Estate estate2) {
	        // Ascending by kilometres, e.g. 0.8 against 2.1 gives -1; equal distances give 0.
	        return estate1.distance < estate2.distance ? -1
	                : estate1.distance > estate2.distance ? 1
	                : 0;
	    }
	}
}
