/*
 * Fetches E85 fuel stations from a remote JSON feed and binds them to list rows. getGasolines
 * makes a blocking HTTP GET with type=e85 and reads the "Gasoline" array from the first object of
 * the reply. It keeps only entries whose type is "E85" and builds a Gasoline with a kilometre
 * distance for each one. Any failure returns null rather than a partial list. getView recycles
 * rows through a ViewHolder stored in each row's tag and passes each station's thumbnail address
 * to ImageManager.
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

public class GasolineE85ItemAdapter extends ArrayAdapter<Gasoline> {

	/**
	 * The same list that backs the superclass, read directly by getView.
	 */
	private ArrayList<Gasoline> gasolines;
	private Activity activity;
	public ImageManager imageManager;

	public GasolineE85ItemAdapter(Activity a, int textViewResourceId,
			ArrayList<Gasoline> objects) {
		super(a, textViewResourceId, objects);
		gasolines = objects;
		activity = a;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Caches a row's child views so that findViewById runs only on first inflation.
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
		// A recycled row already carries its holder in its tag, so only new rows are inflated and
		// looked up.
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
			Gasoline gas = gasolines.get(position);
			if (gas != null) {
				holder.name.setText(gas.name);
				holder.description.setText(gas.description);
				imageManager.displayImage(gas.thumbnail,
						R.drawable.gasoline_e85_header, activity,
						holder.thumbnail);

				// A distance of 0 means the user position was unknown, so the label is hidden.
				if (gas.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					// Two decimals in the default locale, for example 12.345 is shown as "12.35
					// km." (the exact rounding follows Formatter's rules).
					holder.distance.setText(String.format("%.2f", gas.distance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Blocks on network I/O, so it must be called off the main thread.
	 */
	public static ArrayList<Gasoline> getGasolines(double userLatitude, double userLongitude, String lang) {
		String tmpurl = "https://app.traffic-service.example/tsquare-traffic-app/get_oil_station.php";
		String url = tmpurl + "?type=e85&lang=" + lang;
		ArrayList<Gasoline> gasolines = new ArrayList<Gasoline>();

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody;
		JSONObject jsonObject = null;
		try {
			responseBody = client.execute(get, responseHandler);
			JSONArray jsonArray = new JSONArray(responseBody);
			jsonObject = jsonArray.getJSONObject(0);
			// A missing or null "Gasoline" key gives an empty list, not null.
			if (!jsonObject.isNull("Gasoline")) {
				JSONArray stationArr = jsonObject.getJSONArray("Gasoline");
				for (int i = 0; i < stationArr.length(); i++) {
					// The type is read first, so an entry of another type is skipped before its
					// other fields are parsed. The match is case-sensitive, so "e85" is dropped
					// even though the query asks for e85.
					String type = stationArr.getJSONObject(i).getString(
							"type");
					if(type.equals("E85")){
						double latitude = stationArr.getJSONObject(i).getDouble(
								"latitude");
						double longitude = stationArr.getJSONObject(i).getDouble(
								"longitude");
						// Inside a kept entry every field is required. A missing one throws, and
						// the catch below turns the whole result into null.
						int no = stationArr.getJSONObject(i).getInt("no");
						String thumbnail = stationArr.getJSONObject(i).getString(
								"thumbnail");
						String name = stationArr.getJSONObject(i).getString(
								"name");
						String description = stationArr.getJSONObject(i).getString(
								"description");
						String datetime = stationArr.getJSONObject(i).getString("date");

						// A user position of (0, 0) means the location is unknown
						double distance = 0;
						// An exact (0, 0) position is taken as unknown, which leaves distance at 0
						// and hides the row's distance label.
						if (!(userLatitude == 0 && userLongitude == 0)) {
							distance = GasolineE85ItemAdapter.distance(userLatitude, userLongitude,
									latitude, longitude);
						}
						
						Gasoline gas = new Gasoline(no, latitude, longitude, distance, thumbnail,
								name, type, description, datetime);
	
						gasolines.add(gas);
					}
				}
			}
		} catch (Exception e) {
			// Null lets callers tell a failed request apart from a feed with no E85 stations.
			gasolines = null;
			e.printStackTrace();
		}
		return gasolines;
	}

	/**
	 * Location.distanceBetween writes metres into results[0]. Dividing by 1000 gives kilometres,
	 * so 800 m becomes 0.8.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b, double lng_b) {
		float[] results = new float[1];
		Location.distanceBetween(lat_a, lng_a,
				lat_b, lng_b, results);
        return results[0] / 1000;
	}

}
