/*
 * Shows the notification messages from TSquareAPI in a pull-to-refresh list. MessageTask fetches
 * them off the UI thread, then replaces the adapter or, on a null result, shows a network warning
 * dialog. A pull cancels any running task and starts a new one. Tapping a row opens a dialog whose
 * payload links can be followed. Tracking runs from onResume to onPause, an analytics session runs
 * from onStart to onStop, and onDestroy cancels the pending task.
 */
package com.eltania.tsquare.imobile.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.PullToRefreshListView;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;

public class MessageListView extends SherlockFragmentActivity 
{
	private Activity mActivity;
	private PullToRefreshListView mMessageListView;
	private ArrayAdapter<Message> mAdapter;
    private MessageTask mMessageTask = null;
    private ProgressBar mMessageProgressbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);	
    	setupActionBar();
    	
    	mActivity = this;
    	mMessageListView = (PullToRefreshListView) findViewById(R.id.messageListView);
    	mMessageProgressbar = (ProgressBar) findViewById(R.id.messageProgressbar);
    	
		mMessageListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A cancelled AsyncTask skips onPostExecute, so only the newest fetch rebuilds the
				// list.
				if (mMessageTask != null) 
				{
					mMessageTask.cancel(true);
					mMessageTask = null;
				}
				mMessageTask = new MessageTask();
	 			mMessageTask.execute();					
			}
		});	
		
		mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 of this list is not a message, so row positions run one past adapter
				// indices: tapping row 3 shows adapter item 2.
				if (position != 0)
					dialogDisplayMessage(mAdapter.getItem(position-1).date, mAdapter.getItem(position-1).payload);
				}
			});
		
	 	// The first load starts as soon as the views and listeners exist; later loads come from a
	 	// pull.
	 	mMessageTask = new MessageTask();
		mMessageTask.execute();
	}
	
    private void setupActionBar() {
	        
	        ActionBar actionbar = getSupportActionBar();
	        actionbar.setHomeButtonEnabled(true);
	        actionbar.setBackgroundDrawable(
	            getResources().getDrawable(R.drawable.bg_grey));
	        
	        this.setTitle("Message");
	}
	
	public void dialogDisplayMessage(String date, String payload) {
		AlertDialog alert = new AlertDialog.Builder(this).create();	
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(date);
		
		SpannableString stMyWeb = new SpannableString(payload);
		// Linkify.ALL marks web addresses, email addresses, phone numbers and map addresses as
		// links; the LinkMovementMethod set below is what makes them respond to taps.
		Linkify.addLinks(stMyWeb, Linkify.ALL);
		
		// The layout is inflated through a context themed with R.style.AboutDialog, so its views
		// take that style rather than the activity's.
		final View checkboxLayout = View.inflate(new ContextThemeWrapper(this, R.style.AboutDialog), R.layout.custom_dialog, null);	

		alert.setView(checkboxLayout);
		final TextView tv = (TextView) checkboxLayout.findViewById(R.id.custom_message);
		tv.setText(stMyWeb);
		tv.setTextSize(15);
		tv.setTextColor(Color.BLACK);
		alert.setCancelable(true);		
		
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		      dialog.cancel();
		    }
		});
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		alert.show();
	}
	
	public void dialogInternetConnection() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(getResources().getString(R.string.infodialog_title));
		alertDialog.setMessage(getResources().getString(R.string.network_problem_warning));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			    dialog.cancel();
			}
		});
		alertDialog.show();
	}
	
	private class MessageTask extends 
	AsyncTask<Object, Void, ArrayList<Message>> {

		@Override
		protected void onPreExecute() {
			mMessageProgressbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Message> doInBackground(Object... params) 
		{
			// Runs on a worker thread; a null return is what onPostExecute treats as a connection
			// failure.
			return TSquareAPI.getInstance().getNotificationMessages();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Message> messages)
		{
			mMessageProgressbar.setVisibility(View.GONE);			
			if (messages != null)
			{
				if (mAdapter != null)
				{
					// clear() empties the list the old adapter wraps, which is the previous result
					// and not the new messages list.
					mAdapter.clear();
					mAdapter = null;
				}
				
				mAdapter = new MessageItemAdapter(mActivity, R.layout.listitem_msg, messages);						
				mMessageListView.removeAllViewsInLayout();
				mMessageListView.setAdapter(mAdapter);
				mMessageListView.setVisibility(View.VISIBLE);				
			}
			else
				dialogInternetConnection();
			
			// Called on both branches so the pull-to-refresh header stops even when the fetch
			// failed.
			mMessageListView.onRefreshComplete();				
		}			
	}	
	
	@Override
	protected void onResume() {
			
		// finish() does not return from this method, so tracking still starts and super.onResume()
		// still runs when the app context is missing.
		if (TSUtility.getInstance().getAppContext() == null)
	    	finish();    
		
		
		TrackingManager.onStartTracking(this);
		super.onResume();
		
	}	
	
	@Override
	protected void onPause() 
	{
		TrackingManager.onStopTracking();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean retval = true;
	    switch (item.getItemId()) {

	        case android.R.id.home:
	        	finish();
	            break;
	        default:
	            retval = super.onOptionsItemSelected(item);
	            break;
	    }
	    return retval;
	}
	
	  @Override
	  protected void onStart() {
	    super.onStart();
	    // Paired with onEndSession in onStop, so one analytics session spans each visible period
	    // of the activity.
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	  }
	
	  @Override
	  protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
	
	@Override
	protected void onDestroy() 
	{
		// Cancelling keeps a late result from touching the views of a destroyed activity, since a
		// cancelled task does not run onPostExecute.
		if (mMessageTask != null)
			mMessageTask.cancel(true);

		super.onDestroy();
	}	
}
