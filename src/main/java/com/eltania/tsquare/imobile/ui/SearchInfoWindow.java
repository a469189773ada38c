/*
 * Shows a "Loading..." bubble on a map point while its content is fetched. open() removes any
 * bubble already shown, anchors the view bottom-center on the point and returns the rough geo area
 * the bubble covers. onOpen() later fills the bubble from an overlay item. A tap closes the bubble
 * only after the title has changed from "Loading...". close2() and onClose() share mClick, so a
 * delayed close is dropped once the bubble has been tapped.
 */
package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SearchInfoWindow extends InfoWindow {
	/**
	 * Resource ids are static and shared by every instance; the constructor resolves them only
	 * while mTitleId is still 0.
	 */
	static int mTitleId = 0;
	static int mDescriptionId = 0;
	static int mSubDescriptionId = 0;
	static int mImageId = 0;
	private TextView mTextView;
	/**
	 * Static, so the last point opened by any instance overwrites it.
	 */
	static GeoPoint mPoint;
	private Handler mHandler;
	/**
	 * Set to true by a tap and reset in onClose(); close2() reads it after its delay.
	 */
	private boolean mClick;

	/**
	 * Resolves ids by name in the app's package; a missing name yields 0, but only the title and
	 * description ids are checked before logging.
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

	/**
	 * Must be called before close2(), which posts through this handler.
	 */
	public void setDirectionHandler(Handler handler) {
		mHandler = handler;
	}

	public SearchInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		if(mTitleId == 0)
			setResIds(mapView.getContext());
		mView.setOnClickListener(new View.OnClickListener(){
  			public void onClick(View view) {
  				mClick = true;
	  			// While the title still reads "Loading..." the tap is recorded in mClick but the
	  			// bubble stays open; once the title has changed, the tap closes it.
	  			if(mTextView.getText().toString().equals("Loading...")) {
				}
	  			else
	  				close();
	  	   	}
  		});
	}

	/**
	 * Besides showing the bubble, returns the geo box under it, or an all-zero box if the
	 * projection throws.
	 */
	public BoundingBoxE6 open(GeoPoint position){
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,MapView.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER,0,0);
		close();// if it was already opened
		initSearchInfoWindow();
		mMapView.addView(mView, lp);
		mIsVisible = true;
		mPoint = position;
		BoundingBoxE6 e;
		try{
			Point pt = pointFromGeoPoint(position, mMapView);
				// get upper left coordinate
				Point leftTopPoint = new Point();
				// Left and top are clamped to 0: a 200x80 bubble at pixel (50,300) gives
				// (-50,220), which becomes (0,220).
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
			// Only the right edge is clamped, to the map width.
			if(rightBottomPoint.x >  mMapView.getWidth())
				rightBottomPoint.x = mMapView.getWidth();
			GeoPoint gp2 = geoPointFromScreenCoords(rightBottomPoint.x, rightBottomPoint.y, mMapView);
			// The argument order is north, east, south, west.
			e = new BoundingBoxE6(gp1.getLatitudeE6(), gp2.getLongitudeE6(),
					gp2.getLatitudeE6(), gp1.getLongitudeE6());
		}catch(Exception ex){
			e = new BoundingBoxE6(0,0,0,0);
		}
		return e;
	}

	/**
	 * This title text is what the click listener compares against.
	 */
	private void initSearchInfoWindow(){
		mTextView = (TextView)mView.findViewById(mTitleId);
		mTextView.setText("Loading...");
		mView.findViewById(mDescriptionId).setVisibility(View.GONE);
		mView.findViewById(mImageId).setVisibility(View.GONE);
	}

	/**
	 * Replaces the "Loading..." title with the item's title, or an empty string if it is null, so
	 * later taps close the bubble; empty parts are hidden.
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
	 * Defers the close by 100 ms; a tap in that window sets mClick and cancels this close.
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
