/*
 * Fetches cultural articles from a web service and shows them as list rows. getCultures runs a
 * blocking HTTP GET, parses the JSON "articles" array into Culture objects, and returns null when
 * the request or the parsing fails; CultureListView calls it from a background task. The adapter
 * binds each Culture to a poi_pane row, reusing recycled rows through a ViewHolder kept in the
 * view's tag. Thumbnails are loaded through ImageManager, with a header drawable as the
 * placeholder.
 */
package com.eltania.tsquare.imobile.poi;

import android.app.Activity;
import android.content.Context;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CultureItemAdapter extends ArrayAdapter<Culture> {
    /**
     * Same list handed to the superclass, so a position passed to getView indexes the same item
     * that getItem returns.
     */
    private ArrayList<Culture> cultures;
    private Activity activity;
    
    public ImageManager imageManager;
    
    public CultureItemAdapter(Activity a, int textViewResourceId, ArrayList<Culture> objects) {
            super(a, textViewResourceId, objects);
            cultures = objects;
            activity = a;
            imageManager = new ImageManager(activity.getApplicationContext());
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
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
            
            // A new row is inflated only when there is no recycled view; its holder is stored as
            // the tag so later reuse can skip the lookups.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.poi_pane, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) v.findViewById(R.id.name);
                viewHolder.description = (TextView) v.findViewById(R.id.description);
                viewHolder.distance = (TextView) v.findViewById(R.id.distance);
                viewHolder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
                v.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) v.getTag();
            }
            if (cultures != null) {
                Culture o = cultures.get(position);
                if (o != null) {
                    viewHolder.name.setText(o.name); 
                    viewHolder.description.setText(o.description);
  
                    // The header drawable is passed as the fallback image, so a row also shows
                    // something while its thumbnail loads.
                    imageManager.displayImage(o.thumbnail, R.drawable.m_culture_header, activity, viewHolder.thumbnail);
                
                	// A distance of 0.0 means none was given. Only a non-zero value makes the
                	// label visible; otherwise a recycled row's label is hidden.
                	if(o.distance != 0.0) {
                    	viewHolder.distance.setVisibility(View.VISIBLE);
                    	// The service distance is divided by 1000 and printed with two decimals,
                    	// e.g. 1534.0 becomes "1.53 km.".
                    	viewHolder.distance.setText(String.format("%.2f", o.distance/1000)+" km.");
                    } else
                    	viewHolder.distance.setVisibility(View.GONE);
                }
            }
            return v;
    }
    /**
     * Returns the parsed articles, or null on any failure, so callers can tell a failed load from
     * an empty result. A position of exactly 0,0 is treated as unknown.
     */
    public static ArrayList<Culture> getCultures(double userLatitude, double userLongitude) {
        String url = "";
        // With no known position the query omits lat and lng and keeps only the radius and limit.
        if(userLatitude == 0 && userLongitude == 0) {
        	url = "http://m-culture.in.th/services/api/articles?key=abc123&radius=20000&limit=50";
        } else {
        	url =
        		 "http://m-culture.in.th/services/api/articles?key=abc123&lat="+userLatitude
           		  +"&lng="+userLongitude
           		  +"&radius=20000&limit=50";
        }

    	ArrayList<Culture> mPOICulture = new ArrayList<Culture>();
        // execute blocks until the whole response arrives, which is why CultureTask calls this
        // from doInBackground.
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        
        String response;
        try {
			// BasicResponseHandler throws for non-success HTTP statuses, so error responses land
			// in the catch below as well as network errors.
			response = httpclient.execute(httpget, responseHandler);
        } catch(Exception ex) {
        	ex.printStackTrace();
            return null;
        }
        try {
        	JSONObject jsonObject = new JSONObject(response);
            JSONArray articleArr = jsonObject.getJSONArray("articles");
            // Each article must carry id, lat, lng, title, type, description, thumbnail and url;
            // if any is missing or mistyped, a JSONException ends the loop.
            for(int i = 0; i < articleArr.length(); i++) {
            	int id = articleArr.getJSONObject(i).getInt("id");
            	double latitude = articleArr.getJSONObject(i).getDouble("lat");
            	double longitude = articleArr.getJSONObject(i).getDouble("lng");
            	String name = articleArr.getJSONObject(i).getString("title");
            	String catagory = articleArr.getJSONObject(i).getString("type");
            	String description = articleArr.getJSONObject(i).getString("description");
            	String thumbnail = articleArr.getJSONObject(i).getString("thumbnail");
            	String link = articleArr.getJSONObject(i).getString("url");
            	double distance = 0.0;
            	// isNull is true for both an absent key and a JSON null, and either leaves
            	// distance at 0.0, which the row reads as no distance.
            	if(!articleArr.getJSONObject(i).isNull("distance")) {
            		distance = articleArr.getJSONObject(i).getDouble("distance");
            	}
                Culture culture = new Culture(
                		id,
                		latitude,
                		longitude,
                		distance,
                		name,
                		catagory,
                		description,
                		thumbnail,
                		link
                );
                mPOICulture.add(culture);
            }  
        } catch (JSONException e) {
            e.printStackTrace();
            // A single bad article discards the whole list, and the caller receives null exactly
            // as it would for a network failure.
            mPOICulture = null;          
        }
        return mPOICulture;
    }
  }
