/*
 * Fetches LPG stations from a web service and binds them to list rows. getGasolines downloads a
 * JSON array, keeps the entries typed LPG and builds Gasoline objects, each with its distance in
 * kilometres from the given position. getView then shows each row's name, description, thumbnail
 * and, when known, that distance.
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

public class GasolineLPGItemAdapter extends ArrayAdapter<Gasoline>  {
	private Activity activity;
    private ArrayList<Gasoline> gasolines;
    public ImageManager imageManager;
    public GasolineLPGItemAdapter(Activity a, int textViewResourceId, ArrayList<Gasoline> gasolines) {
        super(a, textViewResourceId, gasolines);
        this.gasolines = gasolines;
        activity = a;
        imageManager = new ImageManager(activity.getApplicationContext());
    }
    
    /**
     * Holds a row's child views, so a recycled row skips the findViewById lookups.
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
        ViewHolder holder;
		// Only a new row is inflated and given a holder; a recycled convertView already carries
		// its holder as its tag.
		if(v == null){
			LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.poi_pane, null);
            holder = new ViewHolder();                
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
            holder.distance = (TextView) v.findViewById(R.id.distance);
            v.setTag(holder);
        }
        else{
            holder=(ViewHolder)v.getTag();
        }
		
		if (gasolines != null) {
			final Gasoline gasoline = gasolines.get(position);
			if (gasoline != null) {
                holder.name.setText(gasoline.name);
				holder.description.setText(gasoline.description);
				imageManager.displayImage(gasoline.thumbnail,R.drawable.gasoline_lpg_header,activity,holder.thumbnail);					
				// getGasolines sets a distance of exactly 0 when the user's position is 0, 0. The
				// label is hidden in that case instead of showing "0.00 km.".
				if(gasoline.distance!=0){
					holder.distance.setVisibility(View.VISIBLE);
					// Two decimals, so a distance of 3.456 shows as "3.46 km.".
					holder.distance.setText(String.format("%.2f", gasoline.distance) + " km.");
				} else
					holder.distance.setVisibility(View.GONE);
                
			}
		}
		return v;
    }
    
    /**
     * Returns an empty list when the first element's Gasoline key is missing or null, or when no
     * entry is typed LPG. Returns null when the request or any JSON read throws, so callers can
     * tell a failed fetch from an empty result.
     */
    public static ArrayList<Gasoline> getGasolines(double userLatitude, double userLongitude, String lang){	      
    	String url = "https://traffic-app.example/tsquare-traffic-app/get_oil_station.php?type=LPG&lang=" + lang;                
        ArrayList<Gasoline> gasolines = new ArrayList<Gasoline>();
                
        HttpClient client = new DefaultHttpClient();
   		HttpGet get = new HttpGet(url);
     	ResponseHandler<String> responseHandler = new BasicResponseHandler();    
		String responseBody;
		JSONArray jsonArray;
		JSONObject jsonObject;
		JSONArray stationArr ;
		try {
			responseBody = client.execute(get, responseHandler);
			jsonArray = new JSONArray(responseBody);
			// Only the first element of the top-level array is read; an empty array throws here
			// and so yields null.
			jsonObject = jsonArray.getJSONObject(0);
				
			if(jsonObject.isNull("Gasoline") == false)
			{
				stationArr = jsonObject.getJSONArray("Gasoline");
				for(int i=0;i<stationArr.length();i++)
				{
					String type = stationArr.getJSONObject(i).getString("type");					
					// Entries of any other type are skipped, even though the request already asks
					// for LPG.
					if(type.equals("LPG")==true)
					{	
						double latitude = stationArr.getJSONObject(i).getDouble("latitude");
						double longitude = stationArr.getJSONObject(i).getDouble("longitude");
						int no = stationArr.getJSONObject(i).getInt("no");
						String thumbnail = stationArr.getJSONObject(i).getString("thumbnail");
						String name = stationArr.getJSONObject(i).getString("name");
						String description = stationArr.getJSONObject(i).getString("description");
						String datetime = stationArr.getJSONObject(i).getString("date");
						double distance = 0;						
						// A position of exactly 0, 0 counts as unknown; the list view passes these
						// values when its overlay has no fix.
						if(userLatitude == 0 && userLongitude == 0)
							distance = 0;
						else
							distance = distance(userLatitude,userLongitude,latitude,longitude);
						
						Gasoline gasoline = new Gasoline(no,latitude,longitude,distance,thumbnail,name,type,description,datetime);
						gasolines.add(gasoline);
		 			}						
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Stations already parsed before the failure are dropped as well.
			gasolines = null;
		}         
         return gasolines;
    }
    
    public static double distance(double lat_a, double lng_a, double lat_b, double lng_b) { 
		float[] results = new float[1];
		Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);
		// distanceBetween writes metres into results[0], and dividing by 1000 gives kilometres;
		// for example, 2500 m becomes 2.5.
		return results[0]/1000;
	}
}
