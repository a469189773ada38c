/*
 * Fragment for the cultural points list, made of a pull-to-refresh list, an enable button and a
 * progress bar. Until the culture layer is enabled in TSUtility, only the button is shown.
 * Pressing the button or pulling to refresh starts a CultureTask, which fetches articles off the
 * UI thread and, when it succeeds, installs a new CultureItemAdapter. The map view, location
 * overlay and handler are static fields set by newInstance, which must run before the view is
 * created. Events go to that handler as messages: what 0 carries the loaded list, 1 a tapped
 * position in arg1, and 2 reports that the layer was enabled.
 */
package com.eltania.tsquare.imobile.poi;

import android.app.Activity;
import android.content.res.Configuration;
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

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class CultureListView extends Fragment {
	
	private PullToRefreshListView cultureListView;
	private Button enableButton;
	private ProgressBar cultureProgressbar; 
	private Activity mActivity;
	/**
	 * The running load. It is kept so that a refresh, disabling the layer or destroying the view
	 * can cancel it first.
	 */
	private CultureTask mCultureTask = null;
	
	/**
	 * These are static, so every instance shares the references set by the most recent newInstance
	 * call.
	 */
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private View mView;
	private static Handler mHandler;
	
	public static CultureListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler) {
		CultureListView fragment = new CultureListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);
		cultureListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
		
		cultureProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
		// Hidden until a load starts; the enable button is shown first.
		cultureProgressbar.setVisibility(View.GONE);
		
		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TSUtility.getInstance().setCultureEnable(true);
				enableButton.setVisibility(View.GONE);
				cultureProgressbar.setVisibility(View.VISIBLE);
				
				mCultureTask = new CultureTask();
				// From Honeycomb on, AsyncTask.execute runs tasks serially, so the thread pool
				// executor lets this fetch run alongside other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mCultureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mCultureTask.execute();
				}
				
				// what 2 tells the handler that the culture layer was just switched on.
				Message msg = Message.obtain();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		});
		
		cultureListView.setOnRefreshListener( new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// The previous task is cancelled first, so its onPostExecute is skipped and it
				// cannot overwrite the newer result.
				if(mCultureTask != null) {
					mCultureTask.cancel(true);
					mCultureTask = null;
				}
				mCultureTask = new CultureTask();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mCultureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mCultureTask.execute();
				} 
			}
		});
		
		cultureListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	    Culture  temp = (Culture) parent.getItemAtPosition(position);
		            mMapView.getController().animateTo(new GeoPoint(temp.latitude, temp.longitude));
		            // Turning off follow mode keeps the map on the tapped point instead of moving
		            // back to the user's position.
		            mMyloc.disableFollowLocation();
		    		Message msg = Message.obtain();
		    		msg.what = 1;
		    		// arg1 carries the tapped list position to the handler.
		    		msg.arg1 = position;
		    		mHandler.sendMessage(msg);
		    }
		});
		// Applies the stored enable state right away, so a recreated view starts loading if the
		// layer was already on.
		updateStatus();
		return mView;
	}
	 
	public void refresh() {
		cultureListView.onRefresh();
	}
	
	/**
	 * Syncs the views with TSUtility's enable flag. When the flag is on, the list is cleared and
	 * reloaded through the same refresh path a pull gesture uses. When it is off, any load is
	 * cancelled and the button is shown again.
	 */
	public void updateStatus() {
		if(TSUtility.getInstance().getCultureEnable()) {
			cultureListView.removeAllViewsInLayout();
			cultureProgressbar.setVisibility(View.VISIBLE);
			enableButton.setVisibility(View.GONE);
			cultureListView.onRefresh();
		} else {
			if(mCultureTask != null) {
				mCultureTask.cancel(true);
				mCultureTask = null;
			}
			// The list is hidden only once an adapter has been set, that is, after at least one
			// successful load.
			if(cultureListView.getAdapter() != null) {
				cultureListView.postInvalidate();
				cultureListView.removeAllViewsInLayout();
				cultureListView.setVisibility(View.GONE);
			}
			cultureProgressbar.setVisibility(View.GONE);
			enableButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling here stops a late result from touching views that are being torn down.
		if(mCultureTask != null) {
			mCultureTask.cancel(true);
			mCultureTask = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Loads articles on a background thread and applies them on the UI thread.
	 */
	private class CultureTask extends AsyncTask<Object, Void, ArrayList<Culture>> {
		@Override
		protected ArrayList<Culture> doInBackground(Object... params) {
			ArrayList<Culture> culture = null;
			// Without an overlay, null is returned, and onPostExecute only ends the refresh.
			if(mMyloc != null) {
				// With no location fix, 0,0 is passed, which getCultures treats as "no position"
				// and omits from the query.
				if(mMyloc.getMyLocation() == null) {
					culture = CultureItemAdapter.getCultures(0, 0);
				} else {
					GeoPoint p = mMyloc.getMyLocation();
					// The overlay gives microdegrees, so dividing by 1E6 gives degrees, e.g.
					// 13756331 becomes 13.756331.
					culture = CultureItemAdapter.getCultures(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6);
				}
			}
			return culture;
		}
		 
		@Override
		protected void onPostExecute(ArrayList<Culture> cultures) {
			if (cultures != null) {
				
				Message msg = Message.obtain();
				msg.what = 0;
				// The same list object goes to the handler and to the new adapter.
				msg.obj = cultures;
				mHandler.sendMessage(msg);
				
				// The list view is looked up again from mView before the new adapter is set on it.
				cultureListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
				cultureListView.setAdapter(new CultureItemAdapter(mActivity, R.layout.poi_pane, cultures)); 
				cultureListView.onRefreshComplete();
				cultureProgressbar.setVisibility(View.GONE);
				cultureListView.setVisibility(View.VISIBLE);
			} else {
				// A failed load ends the refresh and leaves the list as it was.
				cultureListView.onRefreshComplete();
				cultureProgressbar.setVisibility(View.GONE);
				cultureListView.setVisibility(View.VISIBLE);
			}
		}
	}
}
