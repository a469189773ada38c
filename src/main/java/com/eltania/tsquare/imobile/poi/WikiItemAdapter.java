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
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.util.GeoPoint;

/**
 * List adapter that shows Wikipedia places in R.layout.poi_pane rows, with the static fetch of
 * the places near the user from the GeoNames nearby-Wikipedia service.
 */
public class WikiItemAdapter extends ArrayAdapter<POI> {

	private ArrayList<POI> wikis;
	private Activity activity;
	public ImageManager imageManager;

	public WikiItemAdapter(Activity a, int textViewResourceId, ArrayList<POI> objects) {
		super(a, textViewResourceId, objects);
		wikis = objects;
		activity = a;
		imageManager = new ImageManager(activity.getApplicationContext());
	}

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
		if (wikis != null) {
			POI wiki = wikis.get(position);
			if (wiki != null) {
				holder.name.setText(wiki.mType);
				holder.description.setText(wiki.mDescription);
				imageManager.displayImage(wiki.mThumbnailPath, R.drawable.wiki_header, activity, holder.thumbnail);
				// A distance of 0 means the user position was unknown.
				if (wiki.mDistance != 0) {
					holder.distance.setVisibility(View.VISIBLE);
					holder.distance.setText(String.format("%.2f", wiki.mDistance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * Blocking network call, so it must run off the main thread. It returns the Wikipedia articles
	 * in the given language about places within 10 km of the user (mType title, mDescription
	 * summary, mDistance in km), null on any network or JSON error. Pass (0, 0) when the user
	 * position is unknown.
	 */
	public static ArrayList<POI> getWikis(double userLatitude, double userLongitude, String lang) {
		String url = "http://api.geonames.example/findNearbyWikipediaJSON?lat=" + userLatitude + "&lng=" + userLongitude
				+ "&radius=10&maxRows=20&lang=" + lang;
		ArrayList<POI> wikis = new ArrayList<POI>();

		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			JSONObject jsonObject = new JSONObject(client.execute(get, responseHandler));
			JSONArray places = jsonObject.getJSONArray("geonames");
			for (int i = 0; i < places.length(); i++) {
				JSONObject p = places.getJSONObject(i);
				POI poi = new POI(0);
				poi.mType = p.getString("title");
				poi.mDescription = p.optString("summary");
				poi.mLocation = new GeoPoint(p.getDouble("lat"), p.getDouble("lng"));
				// The service gives the article address without its scheme.
				poi.mUrl = "http://" + p.getString("wikipediaUrl");
				poi.mThumbnailPath = p.optString("thumbnailImg");
				if (!(userLatitude == 0 && userLongitude == 0)) {
					float[] results = new float[1];
					Location.distanceBetween(userLatitude, userLongitude, poi.mLocation.getLatitude(), poi.mLocation.getLongitude(), results);
					poi.mDistance = results[0] / 1000;
				}
				wikis.add(poi);
			}
		} catch (Exception e) {
			wikis = null;
			e.printStackTrace();
		}
		return wikis;
	}
}
