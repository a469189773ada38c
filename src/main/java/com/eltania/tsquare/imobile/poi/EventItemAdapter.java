/*
 * Fetches events from a remote JSON feed and binds them to list rows. getEvents makes a blocking
 * HTTP GET and reads the "Event" array from the first object of the reply. It builds one Event per
 * entry and uses distance() for the kilometres from the user. Any failure returns null rather than
 * a partial list. getView recycles rows and keeps each row's child views in a ViewHolder stored in
 * the row's tag.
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

public class EventItemAdapter extends ArrayAdapter<Event> {

	/**
	 * This is the same list handed to the superclass, so getView reads exactly what the adapter
	 * holds.
	 */
	private ArrayList<Event> events;
	private Activity activity;
	public ImageManager imageManager;

	public EventItemAdapter(Activity a, int textViewResourceId,
			ArrayList<Event> objects) {
		super(a, textViewResourceId, objects);
		events = objects;
		activity = a;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

	/**
	 * Caches a row's child views so that findViewById runs only when a row is first inflated.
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
		// A null convertView means there is no recycled row to reuse. A reused row already carries
		// the holder that was set as its tag when it was first inflated.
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
		if (events != null) {
			Event event = events.get(position);
			if (event != null) {
				holder.name.setText(event.name);
				holder.description.setText(event.description);
				imageManager.displayImage("", R.drawable.event_header,
						activity, holder.thumbnail);

				// A distance of 0 means the user position was unknown, so the label is hidden.
				if (event.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					// Two decimals in the default locale, so 3.14159 is shown as "3.14 km.".
					holder.distance.setText(String.format("%.2f",
							event.distance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Blocks on network I/O. EventListView calls it only from an AsyncTask's doInBackground.
	 */
	public static ArrayList<Event> getEvents(double userLatitude,
			double userLongitude, String lang) {
		String tmpurl = "https://app.traffic-service.example/tsquare-traffic-app/get_special_event3.php";
		String url = tmpurl + "?lang=" + lang;
		ArrayList<Event> events = new ArrayList<Event>();

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody;
		JSONObject jsonObject = null;
		try {
			responseBody = client.execute(get, responseHandler);
			JSONArray jsonArray = new JSONArray(responseBody);
			// Only the first element of the reply array is read. A missing or null "Event" key
			// gives an empty list, not null.
			jsonObject = jsonArray.getJSONObject(0);
			if (!jsonObject.isNull("Event")) {
				JSONArray eventArr = jsonObject.getJSONArray("Event");
				for (int i = 0; i < eventArr.length(); i++) {
					// Every field is required. A missing or mistyped field throws a JSONException,
					// which the catch below turns into a null result.
					double latitude = eventArr.getJSONObject(i).getDouble(
							"latitude");
					double longitude = eventArr.getJSONObject(i).getDouble(
							"longitude");
					int no = eventArr.getJSONObject(i).getInt("no");
					String name = eventArr.getJSONObject(i).getString("name");
					String description = eventArr.getJSONObject(i).getString("description");
					String datetime = eventArr.getJSONObject(i).getString(
							"date");

					// A user position of (0, 0) means the location is unknown
					double distance = 0;
					// An exact (0, 0) position is taken as unknown, so a real fix at that point
					// would also get distance 0.
					if (!(userLatitude == 0 && userLongitude == 0)) {
						distance = EventItemAdapter.distance(userLatitude,
								userLongitude, latitude, longitude);
					}

					Event event = new Event(no, latitude, longitude, distance, name,
							description, datetime);

					events.add(event);
				}
			}
		} catch (Exception e) {
			// Null lets callers tell a failed request apart from an empty feed.
			events = null;
			e.printStackTrace();
		}
		return events;
	}

	/**
	 * Location.distanceBetween writes metres into results[0]. Dividing by 1000 gives kilometres,
	 * so 2500 m becomes 2.5.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		float[] results = new float[1];
		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
		return results[0] / 1000;
	}
}
