/*
 * Shows the followed account's recent tweets as a two-line list. onCreate leaves at once with a
 * toast when no account has signed in. Otherwise it starts TimelineTask, which builds a client
 * from the token and secret kept in TSUtility and fetches the timeline off the UI thread. Back on
 * the UI thread, each status becomes a row of text and date. A failed request yields null, which
 * gives a network warning and leaves the screen open but empty.
 */
package com.eltania.tsquare.imobile.twitter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * The recent tweets of the followed account (TSUtility.getTwitterFollower), read with the token
 * that TweetOAuth stored.
 */
public class TweetListView extends SherlockListActivity {

	/**
	 * Map keys read by SimpleAdapter, matched in order to text1 and text2 of the two-line row
	 * layout.
	 */
	private static final String[] FROM = { "text", "date" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey));
		setTitle("@" + TSUtility.getInstance().getTwitterFollower());

		// The timeline needs a signed-in account (Setting signs in).
		if (!TSUtility.getInstance().isTwitterLogin()) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ui_twitter_account_no_login), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The follower name is the task's single parameter, read back in doInBackground as
		// follower[0].
		new TimelineTask().execute(TSUtility.getInstance().getTwitterFollower());
	}

	private class TimelineTask extends AsyncTask<String, Void, List<twitter4j.Status>> {

		@Override
		protected List<twitter4j.Status> doInBackground(String... follower) {
			// Built on each request from the stored token pair; TweetOAuth.createTwitter adds the
			// app's consumer keys.
			AccessToken token = new AccessToken(TSUtility.getInstance().getTwitterOauthToken(),
					TSUtility.getInstance().getTwitterOauthSecret());
			try {
				return TweetOAuth.createTwitter(token).getUserTimeline(follower[0]);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<twitter4j.Status> timeline) {
			// Null means the request threw, so no adapter is set and the list stays empty.
			if (timeline == null) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG).show();
				return;
			}
			ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			for (twitter4j.Status status : timeline) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("text", status.getText());
				// kk counts hours from 1 to 24, so a tweet posted at midnight shows 24:00 rather
				// than 00:00.
				row.put("date", DateFormat.format("yyyy-MM-dd kk:mm", status.getCreatedAt()).toString());
				rows.add(row);
			}
			setListAdapter(new SimpleAdapter(TweetListView.this, rows, android.R.layout.simple_list_item_2,
					FROM, new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
