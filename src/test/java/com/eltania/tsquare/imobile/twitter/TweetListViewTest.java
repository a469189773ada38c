/*
 * Signs the tweet screen in with tokens written to TSUtility's preferences and names the account
 * to read. It then starts TweetListView and waits until its list adapter is set, and checks there
 * are three tweets with the newest first. Each adapter item is a Map whose text key holds the
 * tweet body.
 */
package com.eltania.tsquare.imobile.twitter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TweetListViewTest {

	@Test
	public void showsTheFollowersRecentTweetsNewestFirst() throws Exception {
		TSUtility util = TSUtility.getInstance();
		util.setAppContext(RuntimeEnvironment.getApplication());
		util.setPreference();
		// What TweetOAuth stores after signing in to the stand-in's test account.
		util.setTwitterOauthToken("1000001-standinAccessToken");
		util.setTwitterOauthSecret("standinAccessSecret");
		util.setTwitterLogin(true);
		util.setTwitterFollower("js100radio");

		final TweetListView list = Robolectric.buildActivity(TweetListView.class,
				new Intent(RuntimeEnvironment.getApplication(), TweetListView.class)).setup().get();
		// A non-null adapter marks that the load has delivered its tweets.
		StandIn.waitFor(() -> list.getListAdapter() != null);
		ListAdapter tweets = list.getListAdapter();
		assertEquals(3, tweets.getCount());
		assertEquals("Accident cleared at Victory Monument, traffic moving", ((Map<?, ?>) tweets.getItem(0)).get("text"));
		assertEquals("รถติดหนาแน่น ถนนพระราม 4 ขาเข้า", ((Map<?, ?>) tweets.getItem(1)).get("text"));
	}
}
