/*
 * Robolectric tests of the Setting preference screen, each starting it as an activity, tapping
 * preferences, then checking checkbox states, TSUtility values, toasts and the activities it
 * starts. Taps go through the ListView row that holds the preference object, and the main looper
 * is drained after each tap so click handlers and posted work finish before asserting. The
 * TSUtility instance is shared across tests. behindTheGate sets it to a paid, unexpired package
 * before each test, and restoreDefaults puts language, package and status back afterwards, so one
 * test's changes do not reach the next test in the same JVM.
 */
package com.eltania.tsquare.imobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.eltania.tsquare.imobile.twitter.TweetOAuth;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SettingTest {

	/**
	 * Tests use this both to set state before Setting starts and to read back what Setting wrote,
	 * such as the language code.
	 */
	private final TSUtility mUtil = TSUtility.getInstance();

	@Before
	public void behindTheGate() {
		// The application context is set before setPreference is called, and the package and
		// status are set after it.
		mUtil.setAppContext(RuntimeEnvironment.getApplication());
		mUtil.setPreference();
		// Package "14" with NOT_EXPIRE is the case where freeOrExpiredCannotClearAdsAndIsWarned
		// lets the ad boxes be cleared, so every test starts from it.
		mUtil.setCurrentPackage("14");
		mUtil.setIDStatus(TSUtility.Status.NOT_EXPIRE.getCode());
	}

	@After
	public void restoreDefaults() {
		mUtil.setLanguage("th");
		mUtil.setCurrentPackage("No current package");
		mUtil.setIDStatus(TSUtility.Status.EXPIRE.getCode());
	}

	/** Setting started as Map's menu starts it. */
	private static Setting start(Intent intent) {
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	private static Setting start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), Setting.class));
	}

	/**
	 * Compares each adapter item by identity with the preference for key and clicks each row that
	 * matches; a key not in the list clicks nothing.
	 */
	private static void tap(Setting setting, String key) {
		ListView list = setting.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == setting.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the checked keys in the order given, space-separated; with only map_auto checked out
	 * of map_day, map_night and map_auto it returns "map_auto", and with none checked it returns
	 * "".
	 */
	private static String checked(Setting setting, String... keys) {
		StringBuilder on = new StringBuilder();
		for (String key : keys)
			if (((CheckBoxPreference) setting.findPreference(key)).isChecked())
				on.append(key).append(' ');
		return on.toString().trim();
	}

	/**
	 * Callers must have opened a dialog first, because this presses the positive button of the
	 * latest alert dialog.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choosingLanguageKeepsOneCheckedSetsItAndRestarts() {
		// A stored Thai choice is the starting state, so the tap has to move the single check from
		// language_thai to language_japan.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("language_thai", true).commit();
		Setting setting = start();
		tap(setting, "language_japan");
		assertEquals("language_japan", checked(setting, "language_english", "language_thai", "language_japan"));
		assertEquals("jp", mUtil.getLanguage());
		// The new language takes effect because Setting finishes itself and starts a fresh
		// Setting, which is checked by its class name.
		assertTrue(setting.isFinishing());
		Intent restart = shadowOf(setting).getNextStartedActivity();
		assertEquals(Setting.class.getName(), restart.getComponent().getClassName());

		// Tapping the language already chosen leaves it checked.
		Setting again = start(restart);
		// The second screen is built from the restart intent Setting launched, not from a new one.
		tap(again, "language_japan");
		assertEquals("language_japan", checked(again, "language_english", "language_thai", "language_japan"));
	}

	@Test
	public void mapModeBoxesKeepOneChecked() {
		Setting setting = start();
		// With nothing stored, map_auto is the box checked on first start.
		assertEquals("map_auto", checked(setting, "map_day", "map_night", "map_auto"));
		tap(setting, "map_night");
		assertEquals("map_night", checked(setting, "map_day", "map_night", "map_auto"));
		// Tapping the checked box again must not uncheck it, so exactly one mode stays on, and the
		// choice is also written to the default SharedPreferences.
		tap(setting, "map_night");
		assertEquals("map_night", checked(setting, "map_day", "map_night", "map_auto"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("map_night", false));
	}

	@Test
	public void freeOrExpiredCannotClearAdsAndIsWarned() {
		// The warning is read from resources, so the assertion follows whatever text the current
		// locale gives.
		String warning = RuntimeEnvironment.getApplication().getString(R.string.ui_advertise_enable_warning);
		// A "Free" package may not turn ads off: the tap is undone, both boxes stay checked and
		// the warning toast appears.
		mUtil.setCurrentPackage("Free");
		Setting setting = start();
		tap(setting, "advertiseImage");
		assertEquals("advertiseImage advertiseText", checked(setting, "advertiseImage", "advertiseText"));
		assertEquals(warning, ShadowToast.getTextOfLatestToast());

		// A paid package whose ID has expired is refused in the same way, which makes the second
		// toast.
		mUtil.setCurrentPackage("14");
		mUtil.setIDStatus(TSUtility.Status.EXPIRE.getCode());
		tap(setting, "advertiseText");
		assertEquals("advertiseImage advertiseText", checked(setting, "advertiseImage", "advertiseText"));
		assertEquals(2, ShadowToast.shownToastCount());

		// A running paid package may turn them off.
		mUtil.setIDStatus(TSUtility.Status.NOT_EXPIRE.getCode());
		// Once the status is NOT_EXPIRE the box clears and no third toast is shown, so the count
		// stays 2.
		tap(setting, "advertiseText");
		assertEquals("advertiseImage", checked(setting, "advertiseImage", "advertiseText"));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void signingInGoesThroughTweetOAuthAndShowsTheAccount() throws Exception {
		Setting setting = start();
		// The follower preference is disabled while no account is signed in.
		assertFalse(setting.findPreference("TSQ_TWITTER_FOLLOWER").isEnabled());
		tap(setting, "TSQ_TWITTER_USERNAME");
		confirm();
		assertTrue(setting.isFinishing());
		Intent oauthIntent = shadowOf(setting).getNextStartedActivity();
		TweetOAuth oauth = Robolectric.buildActivity(TweetOAuth.class, oauthIntent).setup().get();

		// Twitter's authorisation page, as the WebView shows it; its "Authorize app" link goes to
		// the callback the WebView hands back.
		final WebView web = (WebView) ((android.view.ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
		// TweetOAuth loads its authorisation URL asynchronously, so the test waits until the
		// WebView has one.
		StandIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String page;
		// The page is fetched over the network, and the \A delimiter makes Scanner return the
		// whole stream as one token.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			page = s.useDelimiter("\\A").next();
		}
		// Takes the href of the element with id "allow" and turns the escaped &amp; back into &
		// before passing it to the WebViewClient, which must claim the URL by returning true.
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(allow.find());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, allow.group(1).replace("&amp;", "&")));

		// The client completes sign-in in the background and then starts Setting again; the
		// rebuilt screen must show the account name as the summary and enable the follower
		// preference.
		StandIn.waitFor(() -> shadowOf(oauth).peekNextStartedActivity() != null);
		Setting back = start(shadowOf(oauth).getNextStartedActivity());
		assertEquals("tsquare_tester", back.findPreference("TSQ_TWITTER_USERNAME").getSummary());
		assertTrue(back.findPreference("TSQ_TWITTER_FOLLOWER").isEnabled());
		assertTrue(oauth.isFinishing());
	}

	@Test
	public void signingOutClearsTheAccount() {
		// Starts already signed in, so tapping the username and confirming signs out, restores the
		// no-login summary and disables the follower preference.
		mUtil.setTwitterUsername("tsquare_tester");
		mUtil.setTwitterLogin(true);
		Setting setting = start();
		tap(setting, "TSQ_TWITTER_USERNAME");
		confirm();
		assertFalse(mUtil.isTwitterLogin());
		assertEquals(setting.getString(R.string.ui_twitter_account_no_login),
				setting.findPreference("TSQ_TWITTER_USERNAME").getSummary());
		assertFalse(setting.findPreference("TSQ_TWITTER_FOLLOWER").isEnabled());
	}

	@Test
	public void emptyFollowerBecomesTheDefault() {
		mUtil.setTwitterLogin(true);
		Setting setting = start();
		EditTextPreference follower = (EditTextPreference) setting.findPreference("TSQ_TWITTER_FOLLOWER");
		assertEquals("js100radio", follower.getSummary());
		// The follower preference is enabled here because the test signed in first.
		tap(setting, "TSQ_TWITTER_FOLLOWER");
		// Saving an empty text through OK stores "example_follower" in the preference text, its
		// summary and TSUtility alike.
		follower.getEditText().setText("");
		((AlertDialog) follower.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("example_follower", follower.getSummary());
		assertEquals("example_follower", follower.getText());
		assertEquals("example_follower", mUtil.getTwitterFollower());
	}
}
