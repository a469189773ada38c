/*
 * Fetches restaurants near a position from a JSON web service and binds each one to a list row.
 * getWongnais sends one GET request, turns each entry of the reply's "restaurants" array into a
 * Wongnai, and adds a straight-line distance in metres unless the position is (0, 0). getView
 * reuses a recycled row through its ViewHolder tag. It fills that row with the name, category,
 * thumbnail and, when known, the distance converted to km.
 */
package com.eltania.tsquare.imobile.poi;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ui.ImageManager;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter that shows Wongnai restaurants in R.layout.poi_pane rows, with the static fetch of
 * the restaurants near the user.
 */
public class WongnaiItemAdapter extends ArrayAdapter<Wongnai> {

	/**
	 * The same list object is handed to super, so getView indexes the very entries that
	 * ArrayAdapter counts.
	 */
	private ArrayList<Wongnai> wongnais;
	private Activity activity;
	public ImageManager imageManager;

	public WongnaiItemAdapter(Activity a, int textViewResourceId, ArrayList<Wongnai> objects) {
		super(a, textViewResourceId, objects);
		wongnais = objects;
		activity = a;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Caches the row's four child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		public TextView name;
		public ImageView thumbnail;
		public TextView description;
		public TextView distance;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// is stored as the tag that the else branch reads back.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.poi_pane, null);
			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if (wongnais != null) {
			Wongnai wongnai = wongnais.get(position);
			if (wongnai != null) {
				holder.name.setText(wongnai.name);
				holder.description.setText(wongnai.catagory);
				imageManager.displayImage(wongnai.thumbnail, R.drawable.wongnai_header, activity, holder.thumbnail);
				// The distance is in metres and shows in km; 0 means the user position was unknown.
				if (wongnai.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					// For example, 1234.5 m / 1000 = 1.2345, which "%.2f" prints as "1.23 km.";
					// String.format uses the default locale, so the separator can be a comma.
					holder.distance.setText(String.format("%.2f", wongnai.distance / 1000) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Blocking network call, so it must run off the main thread. It returns the restaurants within
	 * 5 km of the user, null on any network or JSON error. Pass (0, 0) when the user position is
	 * unknown.
	 */
	public static ArrayList<Wongnai> getWongnais(double userLatitude, double userLongitude, String lang) {
		// The coordinates go in as Java's double text, such as 13.756331; the radius is 5000
		// metres.
		String url = "https://api.wongnai.example/restaurants.json?lat=" + userLatitude + "&lng=" + userLongitude
				+ "&radius=5000&lang=" + lang;
		ArrayList<Wongnai> wongnais = new ArrayList<Wongnai>();

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			// BasicResponseHandler throws HttpResponseException on a status of 300 or more, which
			// ends in the catch below.
			JSONObject jsonObject = new JSONObject(client.execute(get, responseHandler));
			JSONArray restaurants = jsonObject.getJSONArray("restaurants");
			for (int i = 0; i < restaurants.length(); i++) {
				JSONObject r = restaurants.getJSONObject(i);
				double latitude = r.getDouble("lat");
				double longitude = r.getDouble("lng");
				double distance = 0;
				// (0, 0) is read as "no position", so a real fix at exactly 0,0 also leaves the
				// distance at 0 and the row hides it.
				if (!(userLatitude == 0 && userLongitude == 0)) {
					float[] results = new float[1];
					Location.distanceBetween(userLatitude, userLongitude, latitude, longitude, results);
					// results[0] receives the distance in metres.
					distance = results[0];
				}
				// getString and getDouble throw when a key is missing, so a single incomplete
				// entry makes the whole call return null.
				wongnais.add(new Wongnai(r.getString("name"), r.getString("category"), latitude, longitude,
						r.getDouble("rating"), distance, r.getString("url"), r.getString("thumbnail")));
			}
		} catch (Exception e) {
			// Null rather than a partial list lets callers tell a failure apart from an empty
			// reply, which gives an empty list.
			wongnais = null;
			e.printStackTrace();
		}
		return wongnais;
	}
}
