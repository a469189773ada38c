/*
 * A fragment that lists events in a pull-to-refresh list and reports them to a host Handler.
 * Loading is gated by TSUtility's event-enable flag: the enable button sets it, and updateStatus,
 * refresh and pull-to-refresh start an EventTask. That task fetches events near the overlay's
 * location on a background thread, sorts them by distance and installs a fresh EventItemAdapter.
 * The map view, location overlay and handler are static, so newInstance must run before the views
 * are used, and every instance shares them. mCreateView records whether the view hierarchy exists,
 * so status changes and task results touch widgets only while it does.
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

public class EventListView extends Fragment {

	/**
	 * Static and set by newInstance, so the most recent call's values apply to every instance.
	 */
	private static TSMapView mMapView = null;

	private static MyLocationNewOverlay mMyloc = null;

	private View mView;

	/**
	 * Receives what codes 0 (event list in obj), 1 (clicked position in arg1), 2 (status changed)
	 * and 3 (no events).
	 */
	private static Handler mHandler;

	private Button enableButton;
	private ProgressBar eventProgressbar;
	private PullToRefreshListView eventListView;

	private Activity mActivity;

	private EventTask mEventTask = null;

	/**
	 * True from onCreateView until onDestroyView. Without views, results reach only the handler.
	 */
	private boolean mCreateView = false;

	/**
	 * Stores its arguments in the static fields instead of in the fragment, so the returned
	 * instance carries no state of its own.
	 */
	public static EventListView newInstance(TSMapView mapview,
			MyLocationNewOverlay myloc, Handler handler) {
		EventListView eventlist = new EventListView();
		mMapView = mapview;
		mMyloc = myloc;
		mHandler = handler;
		return eventlist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCreateView = true;
		mActivity = getActivity();

		mView = inflater.inflate(R.layout.pulltorefresh_listview, container,
				false);

		eventListView = (PullToRefreshListView) mView
				.findViewById(R.id.listView);
		eventProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);

		// The view starts in the disabled look. updateStatus at the end switches it to loading
		// when the flag is already on.
		eventProgressbar.setVisibility(View.GONE);

		enableButton = (Button) mView.findViewById(R.id.enablebutton);
		enableButton.setVisibility(View.VISIBLE);
		enableButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sets the flag before fetching and then tells the host with code 2 that the
				// status changed.
				TSUtility.getInstance().setEventEnable(true);
				enableButton.setVisibility(View.GONE);
				eventProgressbar.setVisibility(View.VISIBLE);
				getEventTask();
				sendUpdateStatus();
			}
		});

		eventListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					public void onRefresh() {
						// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the
						// older request cannot overwrite the new one's result.
						if (mEventTask != null) {
							mEventTask.cancel(true);
							mEventTask = null;
						}
						getEventTask();
					}

				});

		eventListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long arg3) {
						Event temp = (Event) parent
								.getItemAtPosition(position);
						// Centres the map on the tapped event and stops follow mode so the map
						// does not jump back to the user. It then passes the list position on with
						// code 1.
						mMapView.getController().animateTo(
								new GeoPoint(temp.latitude, temp.longitude));
						mMyloc.disableFollowLocation();
						sendPOIInformation(position);
					}
				});

		updateStatus();

		return mView;
	}

	public void refresh() {
		if (mEventTask != null) {
			mEventTask.cancel(true);
			mEventTask = null;
		}
		// With no views there is no list to refresh, so the task starts directly and its result
		// reaches only the handler.
		if (mCreateView) {
			eventProgressbar.setVisibility(View.VISIBLE);
			eventListView.onRefresh();
		} else {
			getEventTask();
		}
	}

	public void updateStatus() {
		if (TSUtility.getInstance().getEventEnable()) {
			if (mCreateView) {
				// Enabled: old rows are cleared and the spinner is shown before the list reloads.
				eventListView.removeAllViewsInLayout();
				eventProgressbar.setVisibility(View.VISIBLE);
				enableButton.setVisibility(View.GONE);
				eventListView.onRefresh();
			} else {
				getEventTask();
			}
		} else {
			// Disabled: any running fetch is cancelled. The list is hidden only if it ever got an
			// adapter, and the enable button is shown again.
			if (mEventTask != null) {
				mEventTask.cancel(true);
				mEventTask = null;
			}
			if (mCreateView) {
				if (eventListView.getAdapter() != null) {
					eventListView.postInvalidate();
					eventListView.removeAllViewsInLayout();
					eventListView.setVisibility(View.GONE);
				}
				eventProgressbar.setVisibility(View.GONE);
				enableButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void getEventTask() {
		mEventTask = new EventTask();
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
		// pool executor lets this fetch run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mEventTask.execute();
		}
	}

	public void sendObject(ArrayList<Event> event) {
		Message msg = Message.obtain();
		msg.what = 0;
		msg.obj = event;
		mHandler.sendMessage(msg);
	}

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
	
	public void sendNoEventWarning() {
		Message msg = Message.obtain();
		msg.what = 3;
		mHandler.sendMessage(msg);
	}

	/**
	 * Cancelling here and clearing mCreateView keeps a late result from touching views that no
	 * longer exist.
	 */
	@Override
	public void onDestroyView() {
		if (mEventTask != null) {
			mEventTask.cancel(true);
			mEventTask = null;
		}
		mCreateView = false;
		super.onDestroyView();
	}

	/**
	 * Sorts ascending by distance, so 2.1 km, 0.5 km and 0 become 0, 0.5, 2.1. Events with an
	 * unknown distance of 0 come first.
	 */
	class DistanceComparator implements Comparator<Event> {
		@Override
		public int compare(Event v1, Event v2) {
			return (v1.distance < v2.distance ? -1
					: (v1.distance > v2.distance ? 1 : 0));
		}
	}

	private class EventTask extends AsyncTask<Object, Void, ArrayList<Event>> {
		@Override
		protected ArrayList<Event> doInBackground(Object... params) {
			ArrayList<Event> event = null;
			// With no overlay the task returns null, and onPostExecute only ends the refresh.
			if (mMyloc != null) {
				if (mMyloc.getMyLocation() == null) {
					// With no fix, (0, 0) is passed as the "unknown" marker, so every distance is
					// 0 and the distance labels are hidden.
					event = EventItemAdapter.getEvents(0, 0, TSUtility
							.getInstance().getLanguage());
				} else {
					GeoPoint p = mMyloc.getMyLocation();
					// E6 integers become degrees, for example 25033000 / 1E06 = 25.033.
					event = EventItemAdapter.getEvents(
							p.getLatitudeE6() / 1E06,
							p.getLongitudeE6() / 1E06, TSUtility
									.getInstance().getLanguage());
				}
			}
			return event;
		}

		@Override
		protected void onPostExecute(ArrayList<Event> event) {
			if (event != null) {
				// An empty reply switches the feature off and shows the enable button again.
				if(event.size() == 0){
					TSUtility.getInstance().setEventEnable(false);
					sendNoEventWarning();
					if (mCreateView) {
						enableButton.setVisibility(View.VISIBLE);
						eventProgressbar.setVisibility(View.GONE);
					}
				} else {
					// The handler gets this list instance before the sort below reorders it in
					// place.
					sendObject(event);
					if (mCreateView) {
						// Each successful load replaces the adapter with a new one built on the
						// sorted list.
						Collections.sort(event, new DistanceComparator());
						PullToRefreshListView mListView = (PullToRefreshListView) mView
								.findViewById(R.id.listView);
						mListView.setAdapter(new EventItemAdapter(mActivity,
								R.layout.poi_pane, event));
						mListView.onRefreshComplete();
						eventProgressbar.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
					}
				}
			} else if (mCreateView) {
				// A failed load ends the refresh and leaves the list as it was.
				eventListView.onRefreshComplete();
				eventProgressbar.setVisibility(View.GONE);
				eventListView.setVisibility(View.VISIBLE);
			}
		}
	}
}
