/*
 * Shows a pull-to-refresh list of junctions near the user's position and reports results back
 * through a shared Handler. newInstance stores the map view, location overlay and handler in
 * static fields, so every instance uses the ones passed last. A JunctionTask fetches the list off
 * the main thread using the overlay's current fix. Its onPostExecute hands the list to the handler
 * and, when a view exists, sorts it by distance and binds it. The enable button, the pull gesture,
 * refresh() and updateStatus() all start fetches, and each replaces the single task held in
 * mJunctionTask. mCreateView gates every view access, so calls made while no view exists only
 * start a fetch.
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

public class JunctionListView extends Fragment {

    /**
     * Static, so these are shared by all instances and overwritten by each newInstance call; the
     * listeners and the task read them at the moment they are used.
     */
    private static TSMapView mMapView = null;
    private static MyLocationNewOverlay mMyloc= null;
    private static Handler mHandler = null;
    private Activity mActivity;
    private PullToRefreshListView junctionListView;
    private ProgressBar junctionProgressbar;
    private Button enableButton;

    private View mView;
    /**
     * True only between onCreateView and onDestroyView; it guards every use of the view fields,
     * which are unset or stale outside that window.
     */
    private boolean mCreateView = false;
    /**
     * The one fetch in flight, if any; starting a new one overwrites this reference, and the
     * cancel paths set it to null.
     */
    private JunctionTask mJunctionTask = null;

    /**
     * Builds the fragment without an arguments Bundle; its dependencies go into the static fields
     * rather than the instance.
     */
    public static JunctionListView newInstance(TSMapView mapview, MyLocationNewOverlay myloc, Handler handler){
        JunctionListView mJunctionListView = new JunctionListView();
        mMapView = mapview;
        mMyloc = myloc;
        mHandler = handler;
        return mJunctionListView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set first so that the updateStatus() call at the end of this method takes the view
        // branch.
        mCreateView = true;
        mActivity = getActivity();
        mView = inflater.inflate(R.layout.pulltorefresh_listview, container, false);

        junctionListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
        junctionProgressbar = (ProgressBar) mView.findViewById(R.id.progressbar);
        junctionProgressbar.setVisibility(View.GONE);

        enableButton = (Button) mView.findViewById(R.id.enablebutton);
        // The pane starts with the enable button showing; updateStatus() below hides it again if
        // junctions are already enabled.
        enableButton.setVisibility(View.VISIBLE);
        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the enabled flag before fetching, then sends message 2 so the handler can
                // react to the new status.
                TSUtility.getInstance().setJunctionEnable(true);
                enableButton.setVisibility(View.GONE);
                junctionProgressbar.setVisibility(View.VISIBLE);
                getJunctionTask();
                sendUpdateStatus();
            }
        });

        junctionListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Cancels any earlier fetch so that only the newest result is bound to the list.
                if (mJunctionTask != null)
                {
                    mJunctionTask.cancel(true);
                    mJunctionTask = null;
                }
                getJunctionTask();
            }
        });

        junctionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Recentres the map on the tapped junction and turns off location following so the
                // map is not pulled back to the user, then sends message 1 carrying the position.
                Junction junction =(Junction) parent.getItemAtPosition(position);
                mMapView.getController().animateTo(new GeoPoint(junction.latitude,junction.longitude));
                mMyloc.disableFollowLocation();
                sendPOIInformation(position);
            }
        });

        updateStatus();
        return mView;
    }

    /**
     * With a view, calling onRefresh() on the list is the path that reaches the refresh listener
     * set in onCreateView, which starts the task; without a view, a fetch starts directly so the
     * handler still gets data.
     */
    public void refresh(){
        if (mJunctionTask != null)
        {
            mJunctionTask.cancel(true);
            mJunctionTask = null;
        }
        if(mCreateView)
        {
            junctionProgressbar.setVisibility(View.VISIBLE);
            junctionListView.onRefresh();
        }
        else
            getJunctionTask();
    }

    /**
     * Brings the pane in line with the stored junction flag. When enabled, it starts a fetch, and
     * with a view it also clears the list and shows the spinner. When disabled, it cancels any
     * fetch and, with a view, hides the list and brings back the enable button.
     */
    public void updateStatus()
    {
        if(TSUtility.getInstance().getJunctionEnable())
        {
            if(mCreateView)
            {
                junctionListView.removeAllViewsInLayout();
                junctionProgressbar.setVisibility(View.VISIBLE);
                enableButton.setVisibility(View.GONE);
                junctionListView.onRefresh();
            }
            else
                getJunctionTask();
        }
        else
        {
            if (mJunctionTask != null)
            {
                mJunctionTask.cancel(true);
                mJunctionTask = null;
            }
            if(mCreateView)
            {
                // The list is hidden only once an adapter has been set, which means at least one
                // fetch has finished.
                if (junctionListView.getAdapter() != null )
                {
                    junctionListView.postInvalidate();
                    junctionListView.removeAllViewsInLayout();
                    junctionListView.setVisibility(View.GONE);
                }
                junctionProgressbar.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the thread
     * pool is chosen to let this fetch run alongside other AsyncTasks; older versions use plain
     * execute().
     */
    public void getJunctionTask(){
        mJunctionTask = new JunctionTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mJunctionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mJunctionTask.execute();
    }

    public void sendObject(ArrayList<Junction> junction){
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = junction;
        mHandler.sendMessage(msg);
    }

    public void sendPOIInformation(int index){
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

    /**
     * Runs on a worker thread and returns null when there is no location overlay. With an overlay
     * but no fix yet, it asks for junctions at 0,0; otherwise it uses the fix converted from
     * microdegrees, e.g. 13756331 becomes 13.756331.
     */
    private class JunctionTask extends AsyncTask<Object, Void, ArrayList<Junction>> {
        @Override
        protected ArrayList<Junction> doInBackground(Object... params) {
            ArrayList<Junction> junction = null;
            if(mMyloc !=  null)
            {
                if (mMyloc.getMyLocation() == null)
                    junction = JunctionItemAdapter.getJunctions(0,0);
                else
                    junction = JunctionItemAdapter.getJunctions(mMyloc.getMyLocation().getLatitudeE6()/1E6,mMyloc.getMyLocation().getLongitudeE6()/1E6);
            }
            return junction;
        }

        @Override
        protected void onPostExecute(ArrayList<Junction> junctions) {
            // A null result leaves the list and spinner exactly as they were.
            if(junctions != null)
            {
                // Sent before the sort, but the handler receives the same list object, which
                // Collections.sort below reorders in place.
                sendObject(junctions);
                if(mCreateView){
                    // Nearest first; the list view is looked up again from mView before the new
                    // adapter is set and the pull-to-refresh header is closed.
                    Collections.sort(junctions, new DistanceComparator());
                    junctionListView = (PullToRefreshListView) mView.findViewById(R.id.listView);
                    junctionListView.setAdapter(new JunctionItemAdapter(mActivity, R.layout.poi_pane, junctions));
                    junctionListView.onRefreshComplete();
                    junctionListView.setVisibility(View.VISIBLE);
                    junctionProgressbar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Orders by ascending distance without subtraction, e.g. 1.2 against 3.5 gives -1; equal
     * distances give 0, so the stable sort keeps their fetched order.
     */
    class DistanceComparator implements Comparator<Junction> {
        @Override
        public int compare(Junction junction1, Junction junction2) {
            return junction1.distance < junction2.distance ? -1 :
                    junction1.distance > junction2.distance ? 1 : 0;
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the fetch and clears mCreateView before the views are torn down, so a later
        // refresh() or updateStatus() only starts a fetch instead of touching destroyed views.
        if (mJunctionTask != null)
        {
            mJunctionTask.cancel(true);
            mJunctionTask = null;
        }
        mCreateView = false;
        super.onDestroyView();
    }
}
