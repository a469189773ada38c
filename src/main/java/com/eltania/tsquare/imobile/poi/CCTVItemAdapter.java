/*
 * Lists traffic cameras. getCCTVs downloads a JSON document over HTTP and turns each camera entry
 * into a CCTV with its distance from the user. getView binds those objects to poi_pane rows, with
 * thumbnails loaded through ImageManager. Because getCCTVs and distance are static, CCTVListView
 * fetches on a background thread and builds the adapter from the result on the UI thread.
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

public class CCTVItemAdapter  extends ArrayAdapter<CCTV> {
	
	private ArrayList<CCTV> cctvs;
	private Activity activity;
	public ImageManager imageManager;
	
    public CCTVItemAdapter(Activity pActivity, int textViewResourceId ,ArrayList<CCTV> cctvs) {
            super(pActivity, textViewResourceId, cctvs);
            this.cctvs = cctvs;
            this.activity = pActivity;
         
    		final Context c = activity.getApplicationContext();
			imageManager = new ImageManager(c,true);
    }

    /**
     * ViewHolder used for smooth scrolling
     * @category ViewHolder
     */
    public class ViewHolder {

            public TextView name;
            public TextView description;
            public TextView distance;
            public ImageView thumbnail;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
           
            View v = convertView;
            final CCTVItemAdapter.ViewHolder holder;

            // Only a missing convertView costs an inflate; recycled rows reuse the holder kept in
            // their tag.
            if (v == null) { 
                    LayoutInflater vi =
                            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.poi_pane, null);
                    holder = new CCTVItemAdapter.ViewHolder();
                    holder.name = (TextView) v.findViewById(R.id.name);
                    holder.description = (TextView) v.findViewById(R.id.description);
                    holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
                    holder.distance = (TextView) v.findViewById(R.id.distance);
                    v.setTag(holder);
            }
            else {
            	holder = (CCTVItemAdapter.ViewHolder) v.getTag();
            }
            if (cctvs != null) {

                    final CCTV cctv = cctvs.get(position);
                    if (cctv != null) {
                            
                            holder.name.setText(cctv.name);
                            imageManager.displayImage(cctv.thumbnail, R.drawable.cctv_header, activity, holder.thumbnail);
                            
                    		// A zero distance hides the distance view, so a recycled row does not
                    		// keep another camera's distance.
                    		if (cctv.distance != 0)
                    		{
	                    		holder.distance.setVisibility(View.VISIBLE);
	                    		// Two decimals in the default locale: 1.2345 becomes "1.23 km.".
	                    		holder.distance.setText(String.format("%.2f", cctv.distance) + " km.");
                    		} else
                    			holder.distance.setVisibility(View.GONE);
                    }
            }
            return v;
    }
    
	/**
	 * Makes a blocking HTTP request, so it must run off the main thread. Any failure makes the
	 * whole result null rather than a partial list. That covers network errors, a non-2xx status
	 * (BasicResponseHandler throws on those) and a missing or malformed field in a single camera.
	 * An empty JSON object gives an empty list.
	 */
	public static ArrayList<CCTV> getCCTVs(final double userLatitude,final double userLongitude,String lang)
	{
		final String url = "https://app.cctv-service.example/traffic-app/getCCTV.php";
		ArrayList<CCTV> cctvs = new ArrayList<CCTV>();

		// Get Json
	    final HttpClient client = new DefaultHttpClient();
	    final HttpGet request = new HttpGet(url);
	    final ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String responseBody;
		try {
			responseBody = client.execute(request, responseHandler);
			String name = "";
			String[] cameraID;	        
	        // Only element 0 of the top-level array is used; it is read as text and parsed as an
	        // object whose keys are camera ids, and other elements are ignored.
	        final JSONArray jsonArray = new JSONArray(responseBody);
	        final JSONObject jsonObject = new JSONObject(jsonArray.getString(0));
	        final JSONArray allName = jsonObject.names();
	        
	        cameraID = new String[allName.length()];
	        
	  		for (int i = 0; i < allName.length(); i++) {
	  			
	  			cameraID[i] = allName.getString(i);
	  			// Each camera object must hold name, url, list and a point object with lat and
	  			// lng; name_th is also read when lang is "th".
	  			final JSONObject jsonObject1 = jsonObject.getJSONObject(cameraID[i]);

	  			// For "th", the name's characters are turned back into ISO-8859-1 bytes and read
	  			// again as UTF-8. If that throws, the camera keeps its English name.
	  			if ("th".equals(lang)) {
		  			try {
		  				name = new String(jsonObject1.getString("name_th").getBytes("ISO-8859-1"), "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
						name = jsonObject1.optString("name");
					}
	  			} else
	  				name = jsonObject1.getString("name");
	  			
	  			final String thumbnail = jsonObject1.getString("url");	
	  			final String list = jsonObject1.getString("list");
	  			
	  			final JSONObject jsonObject2 = jsonObject1.getJSONObject("point");
	  			final double latitude = jsonObject2.getDouble("lat");
	  			final double longitude = jsonObject2.getDouble("lng");
	  			
	  			
	  			final double distance;
	  			// (0, 0) marks an unknown user position and yields distance 0, which getView
	  			// hides; a user standing exactly at 0,0 is treated the same way.
	  			if (userLatitude == 0 && userLongitude == 0)
	  			{
	  				distance = 0;
	  			}
	  			else
	  				distance = distance(userLatitude,userLongitude, latitude,  longitude);
	  			
	  			cctvs.add(new CCTV(cameraID[i],name,thumbnail,list,latitude,longitude,distance));  		
	  		}
	  		
		} catch (Exception e) {
			e.printStackTrace();
			cctvs = null;
		}
	  	
		return cctvs;
	
	}
	
	/**
	 * Location.distanceBetween writes the distance in metres to results[0]; dividing by 1000 gives
	 * kilometres, so 2500 m becomes 2.5.
	 */
	public static double distance(double lat_a, double lng_a, double lat_b, double lng_b)
	{
		final float[] results = new float[1];
		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
		
		return results[0]/1000;
	}

}
