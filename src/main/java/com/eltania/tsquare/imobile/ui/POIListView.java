/*
 * Fragment that lists the entries of the POI array from the bundled intersections.json file,
 * naming each row in Thai or English according to the app language. Rows are built the same way as
 * in the junction list, with the same list and row layouts. The list is cleared and filled again
 * each time the view is created.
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
import org.osmdroid.views.overlay.MyLocationOverlay;

public class POIListView extends Fragment {
	
	/**
	 * JSON keys for the array and for each entry; the name keys also serve as the map keys the
	 * adapter reads.
	 */
	private static final String TAG_POI = "POI";
    private static final String TAG_NAME_EN = "Name_en";
    private static final String TAG_NAME_TH = "Name_th";
    
    private static final String TAG_LATITUDE	= "Latitude";
    private static final String TAG_LONGITUDE	= "Longitude";
	
	/**
	 * One map of name, latitude and longitude strings per POI; this list backs the list adapter.
	 */
	ArrayList<HashMap<String, String>> poiList = new ArrayList<HashMap<String, String>>();
	
	static public POIListView newInstance(TSMapView mapview, MyLocationOverlay myloc)
	{
		POIListView fragment = new POIListView();
		
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState){
		
		// Reuses the junction list layout, so the ListView below is found by its junctionListView
		// id.
		View view = inflater.inflate(R.layout.junctionlistview, container, false);
		CreatePOIListView(view);
		return view;
	}
	

    private void CreatePOIListView(View v){
    	
    	JSONParserFile jp = new JSONParserFile(getActivity().getApplicationContext());
    	// Loading the POIs from the bundled JSON file
        JSONObject jsonObj = jp.getJSONData("intersections.json");

        try {
        	// Cleared so that creating the view again does not duplicate the rows.
        	poiList.clear();
            // Getting JSON Array node
            JSONArray intersections = jsonObj.getJSONArray(TAG_POI);

            // looping through all POIs
            int len = intersections.length();
            // A JSONException stops the loop, and the POIs parsed before it remain listed.
            for (int i = 0; i < len; i++) {
            	JSONObject c = intersections.getJSONObject(i);
            	
            	String name;
            	// The language "th" reads Name_th; any other language reads Name_en.
            	if (TSUtility.getInstance().getLanguage().equals("th"))
            		name= c.getString(TAG_NAME_TH);
            	else
            		name= c.getString(TAG_NAME_EN);
                
                String lat = c.getString(TAG_LATITUDE);
                String lng = c.getString(TAG_LONGITUDE);

                // tmp hashmap for single POI
                HashMap<String, String> inters = new HashMap<String, String>();

                // adding each child node to HashMap key => value
                if (TSUtility.getInstance().getLanguage().equals("th"))
                	inters.put(TAG_NAME_TH, name);
                else
                	inters.put(TAG_NAME_EN, name);
                
                inters.put(TAG_NAME_TH, name);
                inters.put(TAG_LATITUDE, lat);
                inters.put(TAG_LONGITUDE, lng);

                // adding POI to the list
                poiList.add(inters);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        /**
         * Updating parsed JSON data into ListView
         * */
        String name;
        // The displayed key uses the same language test as the loop, so the adapter finds a key
        // that each map holds.
        if (TSUtility.getInstance().getLanguage().equals("th"))
        	name= TAG_NAME_TH;
        else 
        	name= TAG_NAME_EN;
        
        // Each row binds the chosen name to rowTextView in the simplerow layout.
        ListAdapter adapter = new SimpleAdapter(
                getActivity(),poiList,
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
			}    	
	    });
   }
}
