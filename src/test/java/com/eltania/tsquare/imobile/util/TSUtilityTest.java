/*
 * Exercises the shared TSUtility instance under Robolectric's application and activity: place-name
 * search, switching the locale of an activity, and deleting a directory tree.
 */
package com.eltania.tsquare.imobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;

import com.eltania.tsquare.imobile.AppTestRunner;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TSUtilityTest {

	@Test
	public void searchLocationFindsGazetteerPlaceAndNothingForUnknownName() {
		// The context is set on the shared instance, so every later test in this class runs with
		// it too.
		TSUtility.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		List<Address> found = TSUtility.getInstance().getSearchLocation("Victory Monument");
		// Exactly one match is expected; its first address line is the name searched for, and its
		// coordinates are checked within 1e-6 degrees.
		assertEquals(1, found.size());
		assertEquals("Victory Monument", found.get(0).getAddressLine(0));
		assertEquals(13.7649, found.get(0).getLatitude(), 1e-6);
		assertEquals(100.5383, found.get(0).getLongitude(), 1e-6);

		// An unknown name must give an empty list rather than null, since isEmpty is called on the
		// result.
		assertTrue(TSUtility.getInstance().getSearchLocation("Nowhere Town").isEmpty());
	}

	@Test
	public void updateLocaleAppliesTheLocaleItIsGiven() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The stored language is "th" while "en" is passed, so the assertion shows updateLocale
		// uses its argument.
		TSUtility.getInstance().setLanguage("th");
		TSUtility.getInstance().updateLocale("en", activity);
		assertEquals("en", activity.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void deleteFilesHasRemovedTheTreeWhenItReturns() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "map");
		// mkdirs creates both "map" and its child "part", so deleteFiles must remove a non-empty
		// tree.
		new File(dir, "part").mkdirs();
		TSUtility.getInstance().deleteFiles(dir.getPath());
		assertFalse(dir.exists());
	}
}
