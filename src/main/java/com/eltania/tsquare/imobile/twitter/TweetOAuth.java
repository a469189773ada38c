/*
 * Runs the Twitter sign-in as a chain of steps that share mTwitter and mRequestToken. onCreate
 * creates a client without an access token and starts RequestTokenTask, whose result is kept and
 * whose authorisation page is loaded into the WebView. When that page redirects to CALLBACK_URL,
 * the WebViewClient catches it and hands the verifier to AccessTokenTask, which pairs it with the
 * saved request token. Each path ends by reopening Setting and finishing, after a network warning
 * when a step fails.
 */
package com.eltania.tsquare.imobile.twitter;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Setting;
import com.eltania.tsquare.imobile.util.TSUtility;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Signs in to Twitter with OAuth 1.0a: gets a request token, shows Twitter's authorisation page in
 * a WebView, catches the callback, trades the verifier for the access token, stores it in TSUtility
 * and opens Setting again.
 */
public class TweetOAuth extends SherlockActivity {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Sent with the request token; only its prefix is matched on redirect, and its query string
	 * carries oauth_verifier.
	 */
	private static final String CALLBACK_URL = "tsquare-imobile://twitter-oauth";

	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private WebView mWebView;

	/** A Twitter client with the app's consumer keys; accessToken null while signing in. */
	static Twitter createTwitter(AccessToken accessToken) {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
		TwitterFactory factory = new TwitterFactory(builder.build());
		// Without a token the client can only run the OAuth handshake; with one it signs API calls
		// as that user.
		return accessToken == null ? factory.getInstance() : factory.getInstance(accessToken);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);
		setTitle("Twitter");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					// Without a verifier the user refused: nothing to store.
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					if (verifier != null)
						new AccessTokenTask().execute(verifier);
					else
						openSetting();
					// True keeps the WebView from trying to load the callback address itself.
					return true;
				}
				// False lets the WebView go on loading Twitter's own pages.
				return false;
			}
		});

		// Must be set before the task starts, since both tasks call this same instance.
		mTwitter = createTwitter(null);
		new RequestTokenTask().execute();
	}

	private void openSetting() {
		startActivity(new Intent(getApplicationContext(), Setting.class));
		// finish drops this screen, so Back from Setting does not return to the sign-in page.
		finish();
	}

	private void networkProblem() {
		Toast.makeText(getApplicationContext(),
				getResources().getString(R.string.network_problem_warning), Toast.LENGTH_LONG).show();
		openSetting();
	}

	private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {
			try {
				return mTwitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			// Stored even when null, for AccessTokenTask to pair with the verifier later.
			mRequestToken = requestToken;
			if (requestToken != null)
				mWebView.loadUrl(requestToken.getAuthorizationURL());
			else
				networkProblem();
		}
	}

	private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected AccessToken doInBackground(String... verifier) {
			try {
				// The callback, and so this task, only comes after the authorisation page loaded,
				// by which time mRequestToken is set.
				return mTwitter.getOAuthAccessToken(mRequestToken, verifier[0]);
			} catch (TwitterException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(AccessToken accessToken) {
			if (accessToken == null) {
				networkProblem();
				return;
			}
			// TweetListView checks the login flag and signs its requests with this token pair.
			TSUtility.getInstance().setTwitterOauthToken(accessToken.getToken());
			TSUtility.getInstance().setTwitterOauthSecret(accessToken.getTokenSecret());
			TSUtility.getInstance().setTwitterUsername(accessToken.getScreenName());
			TSUtility.getInstance().setTwitterLogin(true);
			openSetting();
		}
	}
}
