package com.eltania.tsquare.imobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;

/** Test helper: what the stand-in server recorded, switches it keeps, and waiting for the app. */
public class StandIn {

	/** The requests the stand-in server received at this path. */
	public static JSONArray requests(String path) throws Exception {
		return new JSONArray(get("http://localhost/_standin/requests?path=" + path));
	}

	/** Sets a switch of the stand-in server (name=value). */
	public static void set(String query) throws Exception {
		get("http://localhost/_standin/set?" + query);
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds (background work and network included), 10 s at most. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					System.err.println("DUMP " + t.getKey() + " " + java.util.Arrays.toString(t.getValue()));
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
