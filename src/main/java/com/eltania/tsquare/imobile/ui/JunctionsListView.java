/*
 * Fragment that lists junctions read from the bundled intersections.json file, with one row for
 * each entry in its Intersections array. Each row shows the Thai or the English name, chosen by
 * the app language. Tapping a row animates the map to that junction's latitude and longitude and
 * turns off location following. The map and the location overlay are static fields set by
 * newInstance, so every instance uses the pair from the latest newInstance call.
 */
package com.eltania.tsquare.imobile.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.map.TSMapView;
import com.eltania.tsquare.imobile.util.JSONParserFile;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MyLocationOverlay;

public class JunctionsListView extends Fragment {
	
	/**
	 * JSON keys for the array and for each entry; the name keys also serve as the map keys that
	 * the row adapter reads.
	 */
	private static final String TAG_INTERSECTIONS = "Intersections";
    private static final String TAG_NAME_EN = "Name_en";
    private static final String TAG_NAME_TH = "Name_th";
    
    private static final String TAG_LATITUDE	= "Latitude";
    private static final String TAG_LONGITUDE	= "Longitude";
    
    /**
     * These are static, so they are set by newInstance rather than per fragment; the row tap
     * handler needs both to be non-null.
     */
    private static TSMapView mMapView = null;
    private static MyLocationOverlay mMyloc = null;
	
	/**
	 * One map per junction, holding the name, latitude and longitude as strings; this list backs
	 * the adapter.
	 */
	ArrayList<HashMap<String, String>> intersectList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Returns a new fragment and stores the map and the overlay statically for the tap handler.
	 */
	static public JunctionsListView newInstance(TSMapView mapview, MyLocationOverlay myloc)
	{
		JunctionsListView fragment = new JunctionsListView();
		mMapView = mapview;
		mMyloc = myloc;
		
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState){
		
		View view = inflater.inflate(R.layout.junctionlistview, container, false);
		// The list is rebuilt every time the view is created.
		CreateJunctionListView(view);
		return view;
	}
	

    private void CreateJunctionListView(View v){
    	
    	JSONParserFile jp = new JSONParserFile(getActivity().getApplicationContext());
    	// Loading the intersections from the bundled JSON file
        JSONObject jsonObj = jp.getJSONData("intersections.json");

        try {
        	// Cleared first so that creating the view again for the same fragment does not append
        	// every row a second time.
        	intersectList.clear();
            // Getting JSON Array node
            JSONArray intersections = jsonObj.getJSONArray(TAG_INTERSECTIONS);

            // looping through all intersections
            int len = intersections.length();
            // A JSONException, such as one from a missing key, ends the loop; rows added before it
            // stay in the list and are still shown.
            for (int i = 0; i < len; i++) {
            	JSONObject c = intersections.getJSONObject(i);
            	
            	String name;
            	// The language "th" selects Name_th; any other value selects Name_en.
            	if (TSUtility.getInstance().getLanguage().equals("th"))
            		name= c.getString(TAG_NAME_TH);
            	else
            		name= c.getString(TAG_NAME_EN);
                
                String lat = c.getString(TAG_LATITUDE);
                String lng = c.getString(TAG_LONGITUDE);

                // tmp hashmap for single intersection
                HashMap<String, String> inters = new HashMap<String, String>();

                // adding each child node to HashMap key => value
                if (TSUtility.getInstance().getLanguage().equals("th"))
                	inters.put(TAG_NAME_TH, name);
                else
                	inters.put(TAG_NAME_EN, name);
                
                inters.put(TAG_NAME_TH, name);
                inters.put(TAG_LATITUDE, lat);
                inters.put(TAG_LONGITUDE, lng);

                // adding intersection to the list
                intersectList.add(inters);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        /**
         * Updating parsed JSON data into ListView
         * */
        String name;
        // The adapter reads this language-chosen key from each map, so the test here must match
        // the one the loop used.
        if (TSUtility.getInstance().getLanguage().equals("th"))
        	name= TAG_NAME_TH;
        else 
        	name= TAG_NAME_EN;
        
        ListAdapter adapter = new SimpleAdapter(
                getActivity(), intersectList,
                R.layout.simplerow, new String[] { name},
                new int[]{R.id.rowTextView});
 
        final ListView animatedList = (ListView)v.findViewById(R.id.junctionListView);
        animatedList.setAdapter(adapter);
        
        animatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//You can now access the currently clicked row data via the HashMap:
				HashMap<String, String> o = (HashMap<String, String>) animatedList.getItemAtPosition(position);
				// The coordinates are stored as strings and parsed here; a non-numeric value
				// throws NumberFormatException.
				double lat = Double.valueOf(o.get(TAG_LATITUDE));
				double lng = Double.valueOf( o.get(TAG_LONGITUDE));
				mMapView.getController().animateTo(new GeoPoint(lat,lng));
				// Turning off follow mode keeps later location updates from moving the map away
				// from the chosen junction.
				mMyloc.disableFollowLocation();
			}    	
	    });
   }
}
