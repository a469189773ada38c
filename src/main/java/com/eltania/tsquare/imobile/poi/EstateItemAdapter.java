/*
 * Loads estates from a bundled estate.json file and shows them as list rows. getEstates reads the
 * "Estate" array through JSONParserFile and picks the Thai or English name from TSUtility's
 * language setting. It turns each Coordinate string into a GeoPoint and computes the distance from
 * the user in kilometres with Location.distanceBetween. The adapter binds each Estate to a
 * recycled poi_pane row through a ViewHolder, hiding the description and showing a fixed header
 * drawable as the thumbnail.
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
import org.osmdroid.util.GeoPoint;

public class EstateItemAdapter extends ArrayAdapter<Estate> {
    private ArrayList<Estate> estates;
    private Activity activity;
    
    public ImageManager imageManager;
    
    // JSON Node names
    private static final String TAG_ESTATES = "Estate";
    
    private static final String TAG_NAME_TH = "Name_th";
    
    private static final String TAG_NAME_EN = "Name_en";
    
    private static final String TAG_LATITUDE = "Latitude";
    
    private static final String TAG_LONGITUDE = "Longitude";
    
    private static final String TAG_COORDINATE = "Coordinate";
    
    public EstateItemAdapter(Activity a, int textViewResourceId, ArrayList<Estate> objects) {
            super(a, textViewResourceId, objects);
            estates = objects;
            activity = a;
            imageManager = new ImageManager(activity.getApplicationContext());
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    public class ViewHolder{
    	public TextView name;
    	public TextView description;
    	public TextView distance;
		public ImageView thumbnail;
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder viewHolder;
            
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.poi_pane, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) v.findViewById(R.id.name);
                viewHolder.description = (TextView) v.findViewById(R.id.description);
                // Estates have no description. INVISIBLE keeps the line's space so rows share the
                // culture row's height. Since nothing else changes it, recycled rows keep it
                // hidden.
                viewHolder.description.setVisibility(View.INVISIBLE);
                viewHolder.distance = (TextView) v.findViewById(R.id.distance);
                viewHolder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
                v.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) v.getTag();
            }
            if (estates != null) {
                Estate o = estates.get(position);
                if (o != null) {
                    viewHolder.name.setText(o.name); 
  
                    imageManager.displayImage("", R.drawable.estate_header, activity, viewHolder.thumbnail);
                
                	if(o.distance != 0.0) {
                    	viewHolder.distance.setVisibility(View.VISIBLE);
                    	// The distance is already in kilometres, so unlike culture rows it is not
                    	// divided, e.g. 2.3456 prints as "2.35 km.".
                    	viewHolder.distance.setText(String.format("%.2f", o.distance)+" km.");
                    } else
                    	viewHolder.distance.setVisibility(View.GONE);
                }
            }
            return v;
    }
    
    /**
     * Returns null when TSUtility has no application context. Otherwise it returns the estates in
     * file order. A JSONException partway through leaves the list with the entries added before
     * the failure.
     */
    public static ArrayList<Estate> getEstates(double userLatitude, double userLongitude) {
    	ArrayList<Estate> mPOIEstate = new ArrayList<Estate>();
    	
    	if(TSUtility.getInstance().getAppContext() == null) {
    		mPOIEstate = null;
    	} else {
    		JSONParserFile jsonParser = new JSONParserFile(TSUtility.getInstance().getAppContext());
    		JSONObject jsonObj = jsonParser.getJSONData("estate.json");
    		
    		try {
    			// clear current ArrrayList
    			mPOIEstate.clear();
    			
                // Getting Array of Estates
                JSONArray estates = jsonObj.getJSONArray(TAG_ESTATES);

                // looping through All Estates
                for (int i = 0, len = estates.length(); i < len; i++) {
                    // Each estate's id is its index i in the file, so it stays tied to file order
                    // even after the list is sorted.
                    JSONObject c = estates.getJSONObject(i);
                    
                    // get estate name
                    String name = null;
            		// Only the language code "th" selects the Thai name; any other language gets
            		// the English one.
            		if(TSUtility.getInstance().getLanguage().equals("th")) {
            			name = c.getString(TAG_NAME_TH);
            		} else {
            			name = c.getString(TAG_NAME_EN);
            		}
                    // Get Coordinate node
                    JSONArray coordinateList = c.getJSONArray(TAG_COORDINATE);
                    ArrayList<GeoPoint> coordinate = new ArrayList<GeoPoint>();
                    for(int j = 0; j < coordinateList.length(); j++) {
                    	// Each coordinate entry is one string of comma-separated numbers that
                    	// GeoPoint.fromDoubleString splits on ','.
                    	coordinate.add(GeoPoint.fromDoubleString(coordinateList.getString(j), ','));
                    }
                    double lat = c.getDouble(TAG_LATITUDE);
                    double lng = c.getDouble(TAG_LONGITUDE);
                    
                    // distance from the user in km, 0 when the user location is unknown
                    double distance = 0;
                    // A user position of exactly 0,0 counts as unknown, and the distance then
                    // stays 0.
                    if(!(userLatitude == 0 && userLongitude == 0)) {
                    	distance = distance(userLatitude, userLongitude, lat, lng);
                    }
                    mPOIEstate.add(new Estate(i, lat, lng, distance, name, coordinate));
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
        return mPOIEstate;
    }
    
    /**
     * Returns the distance in kilometres. distanceBetween gives metres as a float, e.g. 1500.0
     * becomes 1.5.
     */
    public static double distance(double lat_a, double lng_a, double lat_b, double lng_b ) {
        float results[] = new float[1];
        Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
        return results[0]/1000;
    }
}
