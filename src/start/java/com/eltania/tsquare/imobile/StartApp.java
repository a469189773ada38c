/*
 * Runs the app headless from its launcher activity and reports each screen it reaches. start sets
 * the device id and storage figures and launches the activity. It then alternates settle, which
 * runs pending work and switches mActivity to any activity the app starts, with show, which prints
 * the current screen and draws it. Presses come from the press system property and are matched
 * against visible button labels, ignoring case; the first label not found ends the run.
 */
package com.eltania.tsquare.imobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Starts the app on its host, Robolectric: the launcher activity from the manifest, on a device with
 * a valid IMEI, free storage and a connected network. After each step the main looper runs until the app is idle,
 * then the screen is printed (top activity, dialog, texts shown) and drawn to target/screen-N.png.
 * -Dpress=Accept,... presses those buttons one after another. The stand-in server must be running.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowZoomControls.class)
public class StartApp {

	/**
	 * The activity on screen; settle replaces it whenever the app starts another activity of its
	 * own package.
	 */
	private Activity mActivity;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("352099001761481");
		// Gives the external storage 65536 blocks, of which 32768 are free and 32768 available, so
		// free-space checks find room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 65536, 32768, 32768);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		mActivity = launch(launcher);
		settle();
		show(0);
		// An unset property splits into one empty entry, which the loop skips, so no press is
		// made.
		String[] presses = System.getProperty("press", "").split(",");
		for (int i = 0; i < presses.length; i++) {
			if (presses[i].length() == 0)
				continue;
			System.out.println("== press \"" + presses[i] + "\"");
			View button = find(screenRoot(), presses[i]);
			if (button == null) {
				System.out.println("no button \"" + presses[i] + "\" on the screen");
				// The run ends at the first missing label; later presses are not tried.
				break;
			}
			button.performClick();
			settle();
			// Screens after presses are numbered from 1; 0 is the launch screen.
			show(i + 1);
		}
	}

	private static Activity launch(Intent intent) throws Exception {
		// The class named in the intent is loaded by reflection and must be an Activity; setup
		// takes it through start-up until it is visible.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper and the app's background work until nothing changes for a while; follows started activities. */
	private void settle() throws Exception {
		// Stops after 60 quiet rounds in a row, about three seconds at 50 ms each, or after 600
		// rounds at most.
		for (int quiet = 0, round = 0; quiet < 60 && round < 600; round++) {
			// Checked before idle runs, so a round that found queued work counts as busy.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(mActivity).getNextStartedActivity();
			// Only the app's own activities are followed; an intent for another package, such as a
			// browser, is left alone.
			if (next != null && next.getComponent() != null
					&& next.getComponent().getPackageName().equals(mActivity.getPackageName())) {
				mActivity = launch(next);
				busy = true;
			}
			quiet = busy ? 0 : quiet + 1;
			// The pause gives background threads time to post their results to the main looper.
			Thread.sleep(50);
		}
	}

	private static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A latest dialog that has been dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private View screenRoot() {
		Dialog dialog = dialog();
		// Buttons are sought in the dialog while one shows, since it sits on top of the activity.
		return dialog != null ? dialog.getWindow().getDecorView() : mActivity.getWindow().getDecorView();
	}

	private void show(int step) throws Exception {
		System.out.println("== screen " + step + ": " + mActivity.getClass().getName()
				+ (mActivity.isFinishing() ? " (finishing)" : ""));
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("dialog title: " + shadowOf(alert).getTitle());
			System.out.println("dialog message: " + shadowOf(alert).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					System.out.println("dialog button: " + button.getText());
			}
		}
		List<String> texts = new ArrayList<String>();
		collect(mActivity.getWindow().getDecorView(), texts);
		if (dialog != null)
			collect(dialog.getWindow().getDecorView(), texts);
		for (String text : texts)
			System.out.println("text: " + text);

		View root = mActivity.getWindow().getDecorView();
		// Each side is at least 1, since createBitmap rejects a zero size, which an unmeasured
		// view would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			// Centres the dialog on the activity picture; e.g. a 400x300 dialog on a 480x800
			// screen is shifted by 40 and 250.
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			top.draw(canvas);
		}
		// FileOutputStream fails when the target directory does not exist.
		String file = "target/screen-" + step + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file);
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view and all of its children are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Depth-first, so the first visible button whose label matches, ignoring case, wins.
		if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
