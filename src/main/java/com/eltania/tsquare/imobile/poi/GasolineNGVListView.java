/*
 * A fragment that lists NGV stations nearest first and drives a shared map and Handler.
 * newInstance stores the map view, location overlay and handler in static fields, so it must run
 * before the fragment is used, and all instances share the last values given. GasolineTask loads
 * off the UI thread, sends its result to the handler as message 0 and, if the view exists, sorts
 * it into a fresh adapter. mCreateView chooses between a pull-to-refresh cycle and a bare task
 * start, and a new load started through refresh or pull-to-refresh cancels any pending one first.
 * Clicking a row centres the map and sends message 1, while enabling the feature sends message 2.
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

public class GasolineNGVListView extends Fragment {
	private static TSMapView mMapView = null;
	private static MyLocationNewOverlay mMyloc = null;
	private Activity mActivity;
	private static Handler mHandler;
	private View mView;
	private PullToRefreshListView gasolineListView;
	private ProgressBar gasolineProgressbar;
	private Button enableButton;
	/**
	 * The latest load; it is cancelled and nulled before refresh or pull-to-refresh starts
	 * another, and when the view is destroyed.
	 */
	private GasolineTask mGasolineTask = null;
	/**
	 * True between onCreateView and onDestroyView; it guards each touch of the views from refresh,
	 * updateStatus and onPostExecute.
	 */
	private boolean mCreateView = false;

	public static GasolineNGVListView newInstance(TSMapView mapview,
			MyLocationNewOverlay myloc, Handler handler) {
		GasolineNGVListView v = new GasolineNGVListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return v;
	}

	/**
	 * Sorts ascending by distance. Without a user position every distance is 0, so all stations
	 * compare equal and keep the service's order, because Collections.sort is stable.
	 */
	class DistanceComparator implements Comparator<Gasoline> {

		@Override
		public int compare(Gasoline gassoline1, Gasoline gassoline2) {
			if (gassoline1.distance < gassoline2.distance)
				return -1;
			if (gassoline1.distance > gassoline2.distance)
				return 1;
			return 0;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mCreateView = true;
		mActivity = getActivity();
		mView = inflater.inflate(R.layout.pulltorefresh_listview, container,
				false);

		gasolineListView = (PullToRefreshListView) mView
				.findViewById(R.id.listView);
		gasolineProgressbar = (ProgressBar) mView
				.findViewById(R.id.progressbar);
		gasolineProgressbar.setVisibility(View.GONE);

		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		// Turns the feature on in the shared settings, swaps the button for the progress bar,
		// starts a load and tells the handler that the status changed.
		enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TSUtility.getInstance().setGasolineNGVEnable(true);
				enableButton.setVisibility(View.GONE);
				gasolineProgressbar.setVisibility(View.VISIBLE);
				getGasolineTask();
				sendUpdateStatus();
			}
		});

		gasolineListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Cancelling first stops an older load from finishing later and replacing this
				// one's list.
				if (mGasolineTask != null) {
					mGasolineTask.cancel(true);
					mGasolineTask = null;
				}

				getGasolineTask();
			}
		});

		gasolineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's station centres the map, and the same position is passed on to the
				// handler.
				Gasoline temp = (Gasoline) parent.getItemAtPosition(position);
				mMapView.getController().animateTo(
						new GeoPoint(temp.latitude, temp.longitude));
				// Following the user's location would pull the map away from the chosen station.
				mMyloc.disableFollowLocation();
				sendPOIInformation(position);
			}
		});

		// Shows the enable button or starts loading, according to the saved enable flag.
		updateStatus();

		return mView;

	}

	public void refresh() {
		if (mGasolineTask != null) {
			mGasolineTask.cancel(true);
			mGasolineTask = null;
		}

		// With a view, onRefresh shows the pull-to-refresh state and runs the listener set in
		// onCreateView, which starts the task. Without a view the task starts directly, so the
		// handler still gets data.
		if (mCreateView) {
			gasolineProgressbar.setVisibility(View.VISIBLE);
			gasolineListView.onRefresh();
		} else {
			getGasolineTask();
		}
	}

	/**
	 * Applies the saved enable flag. When it is on, this hides the button and reloads; when it is
	 * off, this cancels any load and, if the view exists, hides the list and shows the button.
	 */
	public void updateStatus() {
		if (TSUtility.getInstance().getGasolineNGVEnable()) {
			if (mCreateView) {
				gasolineListView.removeAllViewsInLayout();
				gasolineProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				gasolineListView.onRefresh();
			} else {
				getGasolineTask();
			}
		} else {
			if (mGasolineTask != null) {
				mGasolineTask.cancel(true);
				mGasolineTask = null;
			}

			if (mCreateView) {
				if (gasolineListView.getAdapter() != null) {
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
		// From Honeycomb on, execute runs tasks one at a time on a shared serial executor, so the
		// thread pool lets this load run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mGasolineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mGasolineTask.execute();
		}
	}

	private class GasolineTask extends
			AsyncTask<Object, Void, ArrayList<Gasoline>> {

		@Override
		protected ArrayList<Gasoline> doInBackground(Object... params) {
			ArrayList<Gasoline> gasoline = null;

			// With no overlay the result is null, and onPostExecute then only ends the refresh.
			if (mMyloc != null) {
				if (mMyloc.getMyLocation() == null) {
					// Without a location fix, (0,0) makes getGasolines leave every distance at 0.
					gasoline = GasolineNGVItemAdapter.getGasolines(0, 0,
							TSUtility.getInstance().getLanguage());
				} else {
					// GeoPoint keeps micro-degrees, so dividing by 1E6 gives degrees, e.g.
					// 13750000 becomes 13.75.
					GeoPoint p = mMyloc.getMyLocation();
					gasoline = GasolineNGVItemAdapter.getGasolines(
							p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6,
							TSUtility.getInstance().getLanguage());
				}
			}

			return gasoline;
		}

		@Override
		protected void onPostExecute(ArrayList<Gasoline> gasolines) {
			if (gasolines != null) {
				// The handler gets this same list instance, which the sort below then reorders in
				// place.
				sendObject(gasolines);
				if (mCreateView) {
					Collections.sort(gasolines, new DistanceComparator());

					// The list view is found again through mView instead of using the field.
					PullToRefreshListView gasolineListView = (PullToRefreshListView) mView
							.findViewById(R.id.listView);
					GasolineNGVItemAdapter adapter = new GasolineNGVItemAdapter(
							mActivity, R.layout.poi_pane, gasolines);
					gasolineListView.setAdapter(adapter);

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

	/**
	 * Message 0 carries the loaded station list in obj.
	 */
	public void sendObject(ArrayList<Gasoline> gasoline) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = gasoline;
		mHandler.sendMessage(msg);
	}

	/**
	 * Message 1 carries the clicked row's position in arg1.
	 */
	public void sendPOIInformation(int index) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = index;
		mHandler.sendMessage(msg);
	}

	/**
	 * Message 2 carries no data and only signals that the enable status changed.
	 */
	public void sendUpdateStatus() {
		Message msg = Message.obtain();
		msg.what = 2;
		mHandler.sendMessage(msg);
	}

	/**
	 * A task cancelled here does not reach onPostExecute, so it never touches the released views.
	 * Clearing mCreateView sends later refresh calls straight to a bare task start.
	 */
	@Override
	public void onDestroyView() {
		if (mGasolineTask != null) {
			mGasolineTask.cancel(true);
			mGasolineTask = null;
		}
		mCreateView = false;
		super.onDestroyView();
	}

}
