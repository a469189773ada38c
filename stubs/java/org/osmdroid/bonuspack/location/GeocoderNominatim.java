/*
 * Stand-in for osmdroid-bonuspack's GeocoderNominatim (no registry serves the version the app uses):
 * place search and reverse geocoding against a Nominatim-style server over HTTP, read into
 * android.location.Address (address lines are the parts of the place's display name).
 */
package org.osmdroid.bonuspack.location;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a query, fetches it with a blocking HTTP GET through get(), and turns each JSON place
 * into an Address with toAddress; JSON parse errors come out as IOException, so callers catch one
 * exception type.
 */
public class GeocoderNominatim {

	private static final String SERVICE_URL = "http://nominatim.openstreetmap.org/";

	private final Locale mLocale;

	public GeocoderNominatim(Context context) {
		mLocale = Locale.getDefault();
	}

	public List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		String reply = get("search?format=json&limit=" + maxResults + "&q=" + URLEncoder.encode(locationName, "UTF-8"));
		List<Address> list = new ArrayList<Address>();
		try {
			JSONArray places = new JSONArray(reply);
			for (int i = 0; i < places.length(); i++)
				list.add(toAddress(places.getJSONObject(i)));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return list;
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		String reply = get("reverse?format=json&lat=" + latitude + "&lon=" + longitude);
		List<Address> list = new ArrayList<Address>();
		try {
			JSONObject place = new JSONObject(reply);
			if (place.has("display_name"))
				list.add(toAddress(place));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return list;
	}

	private String get(String query) throws IOException {
		return new DefaultHttpClient().execute(new HttpGet(SERVICE_URL + query), new BasicResponseHandler());
	}

	private Address toAddress(JSONObject place) throws JSONException {
		Address address = new Address(mLocale);
		address.setLatitude(place.getDouble("lat"));
		address.setLongitude(place.getDouble("lon"));
		String[] lines = place.getString("display_name").split(", ");
		for (int i = 0; i < lines.length; i++)
			address.setAddressLine(i, lines[i]);
		address.setFeatureName(lines[0]);
		return address;
	}
}
