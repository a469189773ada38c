/*
 * Builds a list of road junctions from the file intersections.json and binds them into list rows.
 * getJunctions reads the "Intersections" array through JSONParserFile, picks the Thai or English
 * name according to the current language and measures each junction's distance from the user. The
 * list it returns feeds the constructor, and getView fills a recycled row with the name, the
 * junction header image and the distance. A distance of zero marks an unknown user position and
 * hides the label.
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
import com.eltania.tsquare.imobile.util.JSONParserFile;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JunctionItemAdapter extends ArrayAdapter<Junction> {

	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public TextView name;
		public TextView description;
		public TextView distance;
		public ImageView thumbnail;
	}

	private ArrayList<Junction> junctions;
	public ImageManager imageManager;
	private Activity activity;

	public JunctionItemAdapter(Activity context, int textViewResourceId,
			ArrayList<Junction> junctions) {
		super(context, textViewResourceId, junctions);
		this.junctions = junctions;
		this.activity = context;
		this.imageManager = new ImageManager(
				activity.getApplicationContext());
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// stored; otherwise the holder comes from the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.poi_pane, null);

			holder = new ViewHolder();
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.distance = (TextView) v.findViewById(R.id.distance);
			holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (junctions != null) {
			Junction junction = junctions.get(position);
			if (junction != null) {
				holder.name.setText(junction.name);
				// Every junction row gets the junction header drawable, and no per-junction image
				// address is passed.
				imageManager
						.displayImage("", R.drawable.junction_header, activity,
								holder.thumbnail);

				// Zero means no user position was known, so the label is hidden; a distance of
				// 1.234 reads "1.23 km.".
				if (junction.distance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					holder.distance.setText(String.format("%.2f",
							junction.distance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);

			}
		}		

		return v;
	}

	/**
	 * Keys read from each entry of intersections.json; each entry supplies only one of the two
	 * name keys, chosen by language.
	 */
	private static final String TAG_NAME_TH = "Name_th";
	private static final String TAG_NAME_EN = "Name_en";
	private static final String TAG_LATITUDE = "Latitude";
	private static final String TAG_LONGITUDE = "Longitude";
	private static final String TAG_INTERSECTIONS = "Intersections";

	/**
	 * Returns null when TSUtility has no application context, and on a JSONException returns the
	 * junctions parsed before the error. Each id is the entry's index in the array, so the third
	 * entry gets 2. Passing 0,0 leaves every distance at 0.
	 */
	public static ArrayList<Junction> getJunctions(double userLatitude,
			double userLongitude) {
		ArrayList<Junction> mPOIJunction = new ArrayList<Junction>();

		if (TSUtility.getInstance().getAppContext() == null) {
			mPOIJunction = null;
		} else {
			JSONParserFile jsonParser = new JSONParserFile(TSUtility
					.getInstance().getAppContext());
			JSONObject jsonObj = jsonParser.getJSONData("intersections.json");

			try {
				mPOIJunction.clear();
				String name;

				JSONArray intersections = jsonObj.getJSONArray(TAG_INTERSECTIONS);

				int len = intersections.length();
				for (int i = 0; i < len; i++) {
					JSONObject c = intersections.getJSONObject(i);

					// Any language other than "th" falls back to the English name.
					if (TSUtility.getInstance().getLanguage().equals("th"))
						name = c.getString(TAG_NAME_TH);
					else
						name = c.getString(TAG_NAME_EN);

					double lat = c.getDouble(TAG_LATITUDE);
					double lng = c.getDouble(TAG_LONGITUDE);

					double distance;
					// Exactly (0,0) is treated as no position rather than as a real point.
					if (userLatitude == 0 && userLongitude == 0) {
						distance = 0;
					} else {
						distance = distance(userLatitude, userLongitude, lat,
								lng);
					}

					Junction junction = new Junction(i, lat, lng, distance, name);
					mPOIJunction.add(junction);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mPOIJunction;
	}

	/**
	 * Location.distanceBetween gives metres in results[0], and dividing by 1000 gives kilometres,
	 * e.g. 800 m becomes 0.8.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		float[] results = new float[1];

		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);

		return results[0] / 1000; // km
	}
 
}
