/*
 * Fetches NGV fuel stations from a web service and binds them into rows of a list. The static
 * getGasolines downloads a JSON array, keeps only the entries typed NGV and measures each one's
 * distance from the user with distance. The resulting list is handed to the constructor, and
 * getView fills a recycled row for each station with its name, description, thumbnail and
 * distance. A distance of exactly zero marks an unknown user position, and both getGasolines and
 * getView rely on that.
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

public class GasolineNGVItemAdapter extends ArrayAdapter<Gasoline> {
	/**
	 * The same list the ArrayAdapter holds, read by position in getView.
	 */
	private ArrayList<Gasoline> gasolines;
	public ImageManager imageManager;
	private Activity activity;

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView description;
		public TextView distance;
		public ImageView thumbnail;
	}

	public GasolineNGVItemAdapter(Activity context, int textViewResourceId,
			ArrayList<Gasoline> gasolines) {
		super(context, textViewResourceId, gasolines);
		this.gasolines = gasolines;
		this.activity = context;
		this.imageManager = new ImageManager(
				activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// stored; otherwise the holder saved in the tag is reused.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		if (gasolines != null) {
			Gasoline gasoline = gasolines.get(position);
			if (gasoline != null) {
				holder.name.setText(gasoline.name);
				holder.description.setText(gasoline.description);
				// The thumbnail is loaded from the station's own image address, with the NGV
				// header drawable given alongside it.
				imageManager.displayImage(gasoline.thumbnail,
						R.drawable.gasoline_ngv_header, activity,
						holder.thumbnail);

				// Zero means no user position was known when the list was built, so the label is
				// hidden rather than showing 0.00; a distance of 3.456 reads "3.46 km.".
				if (gasoline.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);					
					holder.distance.setText(String.format("%.2f",
							gasoline.distance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);

			}
		}

		return v;
	}

	/**
	 * Returns the NGV stations from the "Gasoline" array of the response's first JSON object. It
	 * returns an empty list when that key is missing or null, and null on any network or parse
	 * failure, which also drops any stations already parsed. Passing 0,0 as the user position
	 * leaves every distance at 0.
	 */
	public static ArrayList<Gasoline> getGasolines(double userLatitude,
			double userLongitude, String lang) {
		String url;

		url = "https://poi.example/tsquare-traffic-app/get_oil_station.php?"
				+ "type=NGV&" + "lang=" + lang;

		ArrayList<Gasoline> gasolines = new ArrayList<Gasoline>();
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody;
		try {
			responseBody = client.execute(get, responseHandler);
			JSONArray jsonArray = new JSONArray(responseBody);
			// Only the first element of the top-level array is read.
			JSONObject jsonObject = jsonArray.getJSONObject(0);

			if (!jsonObject.isNull("Gasoline")) {
				JSONArray stationArr = jsonObject.getJSONArray("Gasoline");
				for (int i = 0; i < stationArr.length(); i++) {
					String type = stationArr.getJSONObject(i).getString("type");
					// Entries of other types in the same array are skipped.
					if (type.equals("NGV")) {
						double latitude = stationArr.getJSONObject(i)
								.getDouble("latitude");
						double longitude = stationArr.getJSONObject(i)
								.getDouble("longitude");
						int no = stationArr.getJSONObject(i).getInt("no");
						String thumbnail = stationArr.getJSONObject(i)
								.getString("thumbnail");
						String name = stationArr.getJSONObject(i).getString(
								"name");
						String description = stationArr.getJSONObject(i)
								.getString("description");
						String datetime = stationArr.getJSONObject(i)
								.getString("date");
	
						double distance;
						// Exactly (0,0) is treated as no position rather than as a real point.
						if (userLatitude == 0 && userLongitude == 0) {
							distance = 0;
						} else {
							distance = distance(userLatitude, userLongitude,
									latitude, longitude);
						}
	
						Gasoline gasoline = new Gasoline(no, latitude, longitude,
								distance, thumbnail, name, type, description,
								datetime);
						gasolines.add(gasoline);
					}
				}
				return gasolines;
			}
		} catch (Exception e) {
			e.printStackTrace();
			gasolines = null;
			return null;
		}
		return gasolines;
	}

	/**
	 * Location.distanceBetween writes metres into results[0], and dividing by 1000 gives
	 * kilometres, e.g. 2500 m becomes 2.5.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		float[] results = new float[1];

		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);

		return results[0] / 1000; // km
	}

}
