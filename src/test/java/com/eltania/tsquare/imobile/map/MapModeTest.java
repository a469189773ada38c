/*
 * Tests how Map changes its map themes and language when Setting preferences are tapped, reading
 * Map's private fields through reflection. Each test calls start, which sets TSUtility's expiry
 * and starts Map. restore resets the expiry and the Thai language after every test, because
 * TSUtility.getInstance state carries from one test to the next. The day, night and auto test also
 * moves the JVM default time zone so that auto mode sees a chosen local hour, and it checks the
 * single alarm Map schedules for the next switch.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Setting;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** Map modes and languages as Setting sets them, on Map started behind the gate in Bangkok. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapModeTest {

	/**
	 * Expected marquee text colours as ARGB: DAY for day mode, and opaque white for night mode.
	 */
	private static final int DAY = 0xFF26ACE2, NIGHT = 0xFFFFFFFF;
	private Map mMap;

	private void start() throws Exception {
		// The expiry goes on TSUtility as well as into MapScreen.start.
		TSUtility.getInstance().setExpireDate("2027-01-30 10:00:00");
		mMap = MapScreen.start(1, "2027-01-30 10:00:00").get();
	}

	@After
	public void restore() {
		TSUtility.getInstance().setExpireDate(null);
		TSUtility.getInstance().setLanguage("th");
	}

	/**
	 * The result type is inferred from the assignment, so a wrong type fails with
	 * ClassCastException where the value is used.
	 */
	private <T> T field(Object owner, String name) {
		return ReflectionHelpers.getField(owner, name);
	}

	/** Taps a preference of Setting (a new Setting, as Map's menu starts it). */
	private static void tap(String key) {
		// Each tap builds a new, fully set up Setting, so Map has to pick up the change from
		// outside that Setting, as when its menu opens one.
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		ListView list = setting.getListView();
		// Finds the preference's row by identity and clicks it. A key with no row clicks nothing,
		// so the mistake surfaces only in the later asserts.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == setting.findPreference(key))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The themes of the base and label tile sources and the marquee colour. */
	private void assertMode(boolean night) {
		// Base and label tile sources must switch theme together; both are read through their
		// private mRenderTheme.
		assertEquals(night ? "osmarender_night.xml" : "osmarender.xml", field(field(mMap, "mapForgeTileSource"), "mRenderTheme"));
		assertEquals(night ? "osmarender_label_night.xml" : "osmarender_label.xml",
				field(field(mMap, "mapForgeTileSourceName"), "mRenderTheme"));
		assertEquals(night ? NIGHT : DAY, ((TextView) mMap.findViewById(R.id.helpTextMarquee)).getCurrentTextColor());
	}

	/** A time zone in which it is now the given hour. */
	private static TimeZone zoneAt(int hour) {
		// Offset = requested hour minus the current UTC hour, wrapped into -12..+11 by ((x % 24) +
		// 36) % 24 - 12. Example: UTC 20 and hour 10 give x = -10, then (-10 + 36) % 24 - 12 =
		// -10, so the zone is GMT-10:00 and the local hour is 10. %+03d always writes a sign and
		// two digits.
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		return TimeZone.getTimeZone(String.format("GMT%+03d:00", ((hour - utc) % 24 + 36) % 24 - 12));
	}

	/** The one mode alarm set, which must be due at the given hour, within a day. */
	private static ScheduledAlarm alarmAt(int hour) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// Exactly one alarm, so each new switch must replace the earlier alarm rather than add to
		// it.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Read in the default zone the test has set, so this is the local hour.
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
		// Due in the future, and no more than a day ahead.
		assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000);
		return alarm;
	}

	@Test
	public void dayNightAndAutoModeWithItsAlarmAt7And19() throws Exception {
		// Night is stored as the mode before Map starts, so Map must read it at startup.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("map_night", true)
				.putBoolean("map_day", false).putBoolean("map_auto", false).commit();
		start();
		assertMode(true);
		// Outside auto mode no alarm intent is kept.
		assertNull(field(mMap, "mAlarmIntent"));
		tap("map_day");
		assertMode(false);
		tap("map_night");
		assertMode(true);

		// The default zone is JVM-wide, and finally restores it for later tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(zoneAt(10));
			// At 10:00, auto gives day and schedules the switch to night at 19.
			tap("map_auto");
			assertMode(false);
			ScheduledAlarm alarm = alarmAt(19);
			// The clock moves to 21 before the alarm fires, so the switch sees night hours and the
			// next alarm is due at 7.
			TimeZone.setDefault(zoneAt(21));
			// fireAlarm runs the alarm's pending intent, and the idle lets it reach Map.
			shadowOf((AlarmManager) mMap.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			assertMode(true);
			alarm = alarmAt(7);
			TimeZone.setDefault(zoneAt(7));
			shadowOf((AlarmManager) mMap.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
			shadowOf(Looper.getMainLooper()).idle();
			assertMode(false);
			alarmAt(19);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private String junctionName() {
		// Empty while no junction markers exist, so the waits below keep going until markers
		// arrive.
		ExtendedOverlayItem[] junctions = field(mMap, "sJunctionItem");
		return junctions == null || junctions.length == 0 ? "" : junctions[0].getTitle();
	}

	@Test
	public void languageSwitchesLabelMapLanguageListsAndMenu() throws Exception {
		// Junctions are turned on so that junctionName has titles to read.
		TSUtility.getInstance().setJunctionEnable(true);
		start();
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		assertEquals("en", TSUtility.getInstance().getLanguage());
		// [ -~]+ accepts only printable ASCII, so the title must be in Latin script.
		StandIn.waitFor(() -> junctionName().matches("[ -~]+"));
		Object menu = field(mMap, "mSubMenu");

		tap("language_thai");
		assertEquals("th", TSUtility.getInstance().getLanguage());
		// Thai uses the _th label map file.
		assertTrue(field(field(mMap, "mapForgeTileSourceName"), "mMapFile").toString().endsWith("/tsthaimap_th.map"));
		assertEquals("th", mMap.getResources().getConfiguration().locale.getLanguage());
		// A new submenu object shows the menu was rebuilt for the language.
		assertNotSame(menu, field(mMap, "mSubMenu"));
		StandIn.waitFor(() -> junctionName().matches(".*[\u0E00-\u0E7F].*"));

		menu = field(mMap, "mSubMenu");
		tap("language_japan");
		assertEquals("jp", TSUtility.getInstance().getLanguage());
		// Japanese has no label file of its own and uses the English one, while the locale
		// language becomes jp.
		assertTrue(field(field(mMap, "mapForgeTileSourceName"), "mMapFile").toString().endsWith("/tsthaimap_en.map"));
		assertEquals("jp", mMap.getResources().getConfiguration().locale.getLanguage());
		assertNotSame(menu, field(mMap, "mSubMenu"));
		StandIn.waitFor(() -> junctionName().matches("[ -~]+"));
	}
}
