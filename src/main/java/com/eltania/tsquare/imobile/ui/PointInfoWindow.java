/*
 * Shows a confirmation bubble on a map point and turns a tap on it into a route endpoint. open()
 * removes any bubble already shown, anchors the view bottom-center on the point, sets the title to
 * "Tap again to confirm" and returns the rough geo area the bubble covers. A tap writes the point
 * into the start field when mDirection is 1, or into the destination field otherwise, then pans
 * the map, sends message 0 to the handler and closes. close2() and onClose() share mClick, so a
 * delayed close is dropped once the bubble has been tapped.
 */
package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Map bubble that, when tapped, writes its point's coordinates into the start or destination
 * field, pans the map there and notifies the handler set by setDirectionHandler.
 */
public class PointInfoWindow extends InfoWindow {
	/**
	 * Resource ids are static, so every instance shares them; 0 means unresolved, and the
	 * constructor only looks them up while mTitleId is still 0.
	 */
	static int mTitleId = 0;
	static int mDescriptionId = 0;
	static int mSubDescriptionId = 0;
	static int mImageId = 0;
	private TextView mTextView;
	/**
	 * Set by open() and read by the click listener, so open() must run before the bubble can be
	 * tapped.
	 */
	private GeoPoint mPoint;
	/**
	 * Must be set through setDirectionHandler before a tap or close2(), because both call it
	 * without a null check.
	 */
	private Handler mHandler;
	/**
	 * Set to true by a tap and reset in onClose(); the delayed task in close2() reads it to decide
	 * whether to close.
	 */
	private boolean mClick;

	/**
	 * 1 selects the start field; any other value selects the destination field.
	 */
	int mDirection = 0;

	/**
	 * Looks the ids up by name in the app's package at runtime; getIdentifier returns 0 for a
	 * missing name, but only the title and description ids are checked before logging.
	 */
	private static void setResIds(Context context) {
		String packageName = context.getPackageName();
		mTitleId = context.getResources().getIdentifier("id/bubble_title",null, packageName);
		mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
		mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
		mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
		if (mTitleId == 0 || mDescriptionId == 0)
			Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in " + packageName);
	}

	public void setDirectionHandler(Handler handler) {
		mHandler = handler;
	}

	public PointInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		if(mTitleId == 0)
			setResIds(mapView.getContext());
		mView.setOnClickListener(new View.OnClickListener(){
  			public void onClick(View view) {
  				mClick = true;
  				mMapView.getController().animateTo(mPoint);
  				// the layout holding the direction fields, three levels above the bubble
  				View vp = (View) mView.getParent().getParent().getParent();
  				if(mDirection == 1) {
  					EditText editTxt = (EditText)vp.findViewById(R.id.editStart);
  					editTxt.setTextColor(Color.parseColor("#0094ff"));
  					// E6 values are microdegrees, so a latitude of 13756331 becomes 13.756331 and
  					// the field reads like "FROM: 13.756331,100.501765".
  					editTxt.setText("FROM: " + String.valueOf((double)mPoint.getLatitudeE6() / 1000000) + "," + String.valueOf((double)mPoint.getLongitudeE6() / 1000000));
  				} else {
  					EditText editTxt = (EditText)vp.findViewById(R.id.editDestination);
  					editTxt.setTextColor(Color.parseColor("#0094ff"));
  					editTxt.setText("TO: " + String.valueOf((double)mPoint.getLatitudeE6() / 1000000) + "," + String.valueOf((double)mPoint.getLongitudeE6() / 1000000));
  				}
  				mHandler.sendEmptyMessage(0);
  				close();
	  	   	}
  		});
	}

	/**
	 * Besides showing the bubble, returns the geo box under it, or an all-zero box if the
	 * projection throws.
	 */
	public BoundingBoxE6 open(GeoPoint position, int direction){
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER,0,0);
		close();// if it was already opened
		// Resets the title and hides the description and image before the view is attached.
		initSearchInfoWindow();
		mMapView.addView(mView, lp);
		mIsVisible = true;
		mPoint = position;
		mDirection = direction;
		BoundingBoxE6 e;
		try{
			Point pt = pointFromGeoPoint(position, mMapView);
				// get upper left coordinate
				Point leftTopPoint = new Point();
				// The left and top edges are clamped to the screen: a 200x80 bubble at pixel
				// (50,300) gives x = 50-100 = -50, clamped to 0, and y = 300-80 = 220.
				leftTopPoint.x = pt.x - mView.getWidth()/2;
				leftTopPoint.y = pt.y - mView.getHeight();
				if(leftTopPoint.x < 0)
						leftTopPoint.x = 0;
				if(leftTopPoint.y < 0)
						leftTopPoint.y = 0;
				GeoPoint gp1 = geoPointFromScreenCoords(leftTopPoint.x, leftTopPoint.y, mMapView);
				// get bottom right coordinate
				Point rightBottomPoint = new Point();
			rightBottomPoint.x = pt.x + mView.getWidth()/2;
			rightBottomPoint.y = pt.y;
			// Only the right edge is clamped, to the map width; the bottom edge stays at the
			// anchor pixel's y.
			if(rightBottomPoint.x >  mMapView.getWidth())
				rightBottomPoint.x = mMapView.getWidth();
			GeoPoint gp2 = geoPointFromScreenCoords(rightBottomPoint.x, rightBottomPoint.y, mMapView);
			// The argument order is north, east, south, west, so north comes from the top-left
			// latitude and west from its longitude.
			e = new BoundingBoxE6(gp1.getLatitudeE6(), gp2.getLongitudeE6(),
					gp2.getLatitudeE6(), gp1.getLongitudeE6());
		}catch(Exception ex){
			e = new BoundingBoxE6(0,0,0,0);
		}
		return e;
	}

	/**
	 * Leaves the sub-description view untouched.
	 */
	private void initSearchInfoWindow(){
		mTextView = (TextView)mView.findViewById(mTitleId);
		mTextView.setText("Tap again to confirm");
		mView.findViewById(mDescriptionId).setVisibility(View.GONE);
		mView.findViewById(mImageId).setVisibility(View.GONE);
	}

	/**
	 * Fills the bubble from an overlay item: a null title becomes empty, and each null or empty
	 * part is hidden.
	 */
	@Override public void onOpen(ExtendedOverlayItem item){
		String title = item.getTitle();
		if (title==null)
			title = "";
		((TextView)mView.findViewById(mTitleId)).setText(title);

		TextView descText = (TextView)mView.findViewById(mDescriptionId);
		String snippet = item.getDescription();
		if (snippet!= null && !snippet.equals("")){
			descText.setText(snippet);
			descText.setVisibility(View.VISIBLE);
		} else
			descText.setVisibility(View.GONE);

		TextView subDescText = (TextView)mView.findViewById(mSubDescriptionId);
		String subDesc = item.getSubDescription();
		if (subDesc != null && !"".equals(subDesc)) {
			subDescText.setText(subDesc);
			subDescText.setVisibility(View.VISIBLE);
		} else
			subDescText.setVisibility(View.GONE);

		ImageView imageView = (ImageView)mView.findViewById(mImageId);
		Drawable image = item.getImage();
		if (image != null){
			imageView.setImageDrawable(image);
			imageView.setVisibility(View.VISIBLE);
		}
		else
			imageView.setVisibility(View.GONE);
	}
	
	/**
	 * Waits 100 ms before closing, so a tap that lands in that window sets mClick and keeps this
	 * call from closing the bubble.
	 */
	public void close2() {
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!mClick)
                	close();
            }
        }, 100);
	}
	
	@Override
	public void onClose() {
		mClick = false;
	}
}
