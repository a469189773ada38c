/*
 * Fetches parking sites from a web service and shows them as rows in a list. getParkings makes a
 * blocking HTTP GET, parses the JSON into Parking objects and fills in each site's distance from
 * the user through distance(), so callers must run it off the main thread. The adapter binds each
 * Parking to a recycled row through a ViewHolder. It picks Thai or English labels from the
 * language stored in TSUtility and loads thumbnails through its ImageManager.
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
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParkingItemAdapter extends ArrayAdapter<Parking> {
    private Activity activity;
	private ArrayList<Parking> parkings;
	/**
	 * Created once per adapter and shared by every row the adapter binds.
	 */
	public ImageManager imageManager;

    public ParkingItemAdapter(Activity activity, int textViewResourceId,ArrayList<Parking> parkings) {
        super(activity, textViewResourceId,parkings);
        this.parkings = parkings;
        this.activity = activity;
        this.imageManager = new ImageManager(this.activity.getApplicationContext());
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder{
        public TextView name;
    	public TextView description;
        public ImageView thumbnail;
        public TextView distance;
       }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder ;
        // A null convertView means there is no row to reuse, so poi_pane is inflated and given a
        // new holder; otherwise the holder stored in the tag is reused.
        if(v == null){
            LayoutInflater vi =
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.poi_pane, null);
            holder = new ViewHolder();
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.thumbnail = (ImageView) v.findViewById(R.id.avatar);
            holder.distance = (TextView) v.findViewById(R.id.distance);

            v.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) v.getTag();
        }
       
        if(parkings != null){ 
        	final Parking parking = parkings.get(position);
       		if (parking != null) {
       			holder.name.setText( parking.name);
       			String content;
				// Labels switch to Thai only when the stored language is exactly "th"; any other
				// value, null included, gives English.
				if( "th".equals(TSUtility.getInstance().getLanguage()))
					content = "เวลา : "+ parking.operation_hour + "\nจำนวนที่จอดรถ : "+ parking.parking_lot + "\nค่าจอดรถ :\n" + parking.parking_fee + "\n";
				else
					content = "Operation time : "+ parking.operation_hour + "\nParking Lot : "+ parking.parking_lot + "\nParking Fee : \n" + parking.parking_fee + "\n";
       			holder.description.setText(content);
                // Passes the thumbnail reference to the image manager together with the header
                // drawable and the row's ImageView.
                imageManager.displayImage(parking.thumbnail, R.drawable.npd_parking_header ,activity, holder.thumbnail);
       			// A distance of exactly 0 is what getParkings stores when the user position is
       			// 0,0, so the field is hidden. Otherwise it shows two decimals, e.g. 1.234 becomes
       			// "1.23 km.".
       			if(parking.distance != 0)
       			{
       				holder.distance.setVisibility(View.VISIBLE);
       				holder.distance.setText(String.format("%.2f", parking.distance)+" km.");
       			} else
       				holder.distance.setVisibility(View.GONE);
       		}
        }
            
            
        return v;
   }
    
    /**
     * Returns the parsed sites, or an empty list when the first object's "Parkings" is null or
     * absent. It returns null when the request, the parsing or any field read fails, so a single
     * malformed entry drops the whole result.
     */
    public static ArrayList<Parking> getParkings(double userLatitude,double userLongitude,String lang)
    {
    	String url = "https://app.tsquare.example/tsquare-traffic-app/get_npd_parking.php?lang=" +lang;
    	ArrayList<Parking> parkings = new ArrayList<Parking>();
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);

		ResponseHandler<String> responseHandler=new BasicResponseHandler();
		
		try{
				String responseBody = client.execute(get, responseHandler);
				 JSONArray jsonArray = new JSONArray(responseBody);
				 // Only the first element of the top-level array is read.
				 JSONObject jsonObject = jsonArray.getJSONObject(0);
				 if( !jsonObject.isNull("Parkings") ){
                     JSONArray parkingArr =	jsonObject.getJSONArray("Parkings");
	                 for(int i=0; i < parkingArr.length() ; i++)
	                 {	  
	                	int id =  parkingArr.getJSONObject(i).getInt("id");
	                	int parking_lot = parkingArr.getJSONObject(i).getInt("parking_lot");
	                	double latitude = parkingArr.getJSONObject(i).getDouble("latitude");
	                	double longitude = parkingArr.getJSONObject(i).getDouble("longitude");
	                	String address = parkingArr.getJSONObject(i).getString("address");
	                	String details = parkingArr.getJSONObject(i).getString("details");
	                	String name = parkingArr.getJSONObject(i).getString("name");
	                	String operation_hour = parkingArr.getJSONObject(i).getString("operation_hour");
	                	String parking_fee = parkingArr.getJSONObject(i).getString("parking_fee");	                	
	                	String remark = parkingArr.getJSONObject(i).getString("remark");
	                	String thumbnail = parkingArr.getJSONObject(i).getString("thumbnail");
	                	double distance = 0;
	                	// A user position of exactly 0,0 is taken as unknown and stores distance
	                	// 0, which getView then hides.
	                	if( userLatitude == 0 && userLongitude == 0)
	                		distance = 0;
	                	else
	                		distance = distance(userLatitude,userLongitude,latitude,longitude);
	                	Parking parking = new Parking(id,parking_lot,latitude,longitude,distance,
	                			address,details,name,operation_hour,parking_fee,remark,thumbnail);
	                	parkings.add(parking);
	                } 
				 }
 
		}
		catch(Exception e)
		{
			e.printStackTrace();
			parkings = null;
		}
		
    	return parkings;
    }
    
    /**
     * Location.distanceBetween writes the distance in metres into results[0]; dividing by 1000
     * gives kilometres, e.g. 2500 m returns 2.5.
     */
    public static double distance(double lat_a, double lng_a, double lat_b, double lng_b)
    {

    	    float[] results = new float[1];

    	    Location.distanceBetween(lat_a, lng_a, lat_b, lng_b, results);

    	    return results[0]/1000.0f;
    }

}
