/*
 * Tests MessageListView, the screen that lists server messages in a pull-to-refresh list. open
 * builds the activity from the same Intent the side menu uses, checks that loading has begun, and
 * brings it to visible. loaded waits for the progress bar to go, and text reads a field from a row
 * by adapter position. StandIn.set switches the messages endpoint between up and down, and the
 * @After method sets it back to up so the next test starts with a working server.
 */
package com.eltania.tsquare.imobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;
import com.markupartist.android.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class MessageListViewTest {

	/**
	 * Requests to this path are counted to prove a refresh sends exactly one new request.
	 */
	private static final String PATH = "/imobile-api/messages.php";
	private MessageListView mActivity;
	private PullToRefreshListView mList;
	private ProgressBar mProgress;

	@Before
	public void setUp() {
		// TSUtility.getInstance() is shared across tests, so its context is set before each one.
		TSUtility.getInstance().setAppContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void serverUp() throws Exception {
		StandIn.set("messages=up");
	}

	/** Starts the screen with the Intent the side menu builds; the load begins at once. */
	private void open() {
		ActivityController<MessageListView> controller = Robolectric.buildActivity(MessageListView.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageListView.class)).create();
		mActivity = controller.get();
		mList = (PullToRefreshListView) mActivity.findViewById(R.id.messageListView);
		mProgress = (ProgressBar) mActivity.findViewById(R.id.messageProgressbar);
		// Checked right after create, before start, so the spinner must already be showing from
		// onCreate.
		assertEquals(View.VISIBLE, mProgress.getVisibility());
		controller.start().postCreate(null).resume().visible();
	}

	private void loaded() throws Exception {
		StandIn.waitFor(() -> mProgress.getVisibility() == View.GONE);
	}

	private String text(int position, int id) {
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible position; e.g. position 3 with first visible 0 reads child 3.
		return ((TextView) mList.getChildAt(position - mList.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	@Test
	public void showsOneRowPerServerMessageNewestFirst() throws Exception {
		open();
		loaded();
		// The count includes the list's header row at position 0, so three messages give 4 and the
		// newest sits at position 1.
		assertEquals(1 + 3, mList.getCount());
		assertEquals("2014-06-12 17:20", text(1, R.id.date));
		assertTrue(text(1, R.id.payload).startsWith("Accident on Rama IV Road"));
		assertEquals("2014-06-11 18:05", text(3, R.id.date));
		assertTrue(text(3, R.id.payload).startsWith("Heavy rain in Bangkok"));
	}

	@Test
	public void tappingARowShowsTheMessageUnderItsDateWithLinks() throws Exception {
		open();
		loaded();
		// Position 3 is the oldest of the three messages.
		mList.performItemClick(mList.getChildAt(3), 3, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("2014-06-11 18:05", shadowOf(dialog).getTitle().toString());
		TextView message = (TextView) dialog.findViewById(R.id.custom_message);
		assertTrue(message.getText().toString().startsWith("Heavy rain in Bangkok"));
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		// Only the last link in the body is checked, so other links may come before it.
		assertEquals("http://www.tsquare.example/flood", links[links.length - 1].getURL());
	}

	@Test
	public void pullToRefreshLoadsAgain() throws Exception {
		open();
		loaded();
		int before = StandIn.requests(PATH).length();
		// Called directly, as the pull gesture would, without any touch handling.
		mList.onRefresh();
		assertEquals(View.VISIBLE, mProgress.getVisibility());
		loaded();
		assertEquals(before + 1, StandIn.requests(PATH).length());
		assertFalse(mList.isRefreshing());
		assertEquals(1 + 3, mList.getCount());
	}

	@Test
	public void unreachableServerShowsTheNetworkProblemDialog() throws Exception {
		// serverUp sets it back after the test.
		StandIn.set("messages=down");
		open();
		loaded();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mActivity.getString(R.string.network_problem_warning), shadowOf(dialog).getMessage().toString());
		assertFalse(mList.isRefreshing());
	}

	@Test
	public void homeClosesTheScreen() throws Exception {
		open();
		loaded();
		// The action bar's home item must finish the activity.
		shadowOf(mActivity).clickMenuItem(android.R.id.home);
		assertTrue(mActivity.isFinishing());
	}
}
