/*
 * Shows a map bubble for a junction. onOpen fills the bubble with the title, the description, the
 * sub-description, the icon and a distance in km from the item's POI. open attaches the bubble
 * view to the map at a point and returns the geographic box that the bubble covers. The view ids
 * are looked up by name once and kept in static fields shared by every instance of this class.
 * Tapping the bubble closes it and centres the map at zoom 17 on the POI stored by the last onOpen
 * call.
 */
package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class JunctionInfoWindow extends InfoWindow {

    /**
     * The last position passed to open; because it is static, all instances of this class share
     * one value.
     */
    static GeoPoint mPoint;
    //IDs of views in the layout, retrieved by name:
    static int mTitleId = 0, mDescriptionId = 0, mSubDescriptionId = 0, mImageId = 0;
    /**
     * Drawable resource that each onOpen call sets on the image view.
     */
    private int mIconId;
    private TextView mTextView;
    private boolean mClick;
    private Handler mHandler;
    /**
     * Set by onOpen from the item's related object and read by the tap handler, so onOpen must
     * have run before the bubble is tapped.
     */
    private POI mSelectedPOI;

    /**
     * Retrieve the 4 views ids, by name
     */
    private static void setResIds(Context context) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no id resource has this name; both the check below and the
        // constructor's test rely on that 0.
        mTitleId = context.getResources().getIdentifier("id/bubble_title", null, packageName);
        mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
        mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
        mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
        // Only the title and description ids are checked, and a failure is only logged; while
        // mTitleId stays 0, the next constructor runs this lookup again.
        if (mTitleId == 0 || mDescriptionId == 0)
            Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in " + packageName);
    }
    //------------------------------------------------------------

    public void setDirectionHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * @param iconId the image resource shown in the bubble
     * @param layoutResId the layout to be used
     * @param mapView the map the window is shown on
     */
    public JunctionInfoWindow(int iconId, int layoutResId, final MapView mapView) {
        // The superclass constructor must run first, because it provides the mView used below.
        super(layoutResId, mapView);
        // The ids are static, so the lookup by name runs only while mTitleId is still 0, which
        // normally means only for the first instance.
        if (mTitleId == 0) {
            setResIds(mapView.getContext());
        }
        //Registering the click handler: close the window and zoom to the selected point
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                IMapController mMapController = mapView.getController();
                mMapController.setZoom(17);
                mMapController.setCenter(new GeoPoint(mSelectedPOI.mLocation));

            }
        });
        mIconId = iconId;
    }


    /**
     * Anchors the bubble by its bottom centre at position and returns its extent as a north, east,
     * south, west box in E6 units. For example, a point at pixel (300, 500) with a 200x150 bubble
     * gives the corners (200, 350) and (400, 500). A corner left of or above the screen is clamped
     * to 0, and the right edge is clamped to the map width. If the conversion throws, an all-zero
     * box is returned instead.
     */
    public BoundingBoxE6 open(GeoPoint position) {
        MapView.LayoutParams lp = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                position, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);

        close(); //If it is already opened, close it before to reuse it.

        // Hides the description and the image before the view is attached; onOpen makes them
        // visible again when it has content for them.
        initSearchInfoWindow();

        mMapView.addView(mView, lp);
        mIsVisible = true;
        mPoint = position;

        BoundingBoxE6 e = null;

        try {
            Point pt = pointFromGeoPoint(position, mMapView);

            // left top
            Point leftTopPoint = new Point();
            leftTopPoint.x = pt.x - mView.getWidth() / 2;
            leftTopPoint.y = pt.y - mView.getHeight();
            if (leftTopPoint.x < 0)
                leftTopPoint.x = 0;
            if (leftTopPoint.y < 0)
                leftTopPoint.y = 0;
            GeoPoint gp1 = geoPointFromScreenCoords(leftTopPoint.x, leftTopPoint.y, mMapView);

            // right bottom
            Point rightBottomPoint = new Point();
            rightBottomPoint.x = pt.x + mView.getWidth() / 2;
            // The bottom edge is the anchor row itself, since the bubble sits above the point.
            rightBottomPoint.y = pt.y;
            if (rightBottomPoint.x > mMapView.getWidth())
                rightBottomPoint.x = mMapView.getWidth();
            GeoPoint gp2 = geoPointFromScreenCoords(rightBottomPoint.x, rightBottomPoint.y, mMapView);
            // The top-left corner supplies north and west, and the bottom-right corner supplies
            // east and south.
            e = new BoundingBoxE6(gp1.getLatitudeE6(), gp2.getLongitudeE6(), gp2.getLatitudeE6(), gp1.getLongitudeE6());
        } catch (Exception ex) {
            e = new BoundingBoxE6(0, 0, 0, 0);
        }
        return e;
    }
//------------------------------------------------------------

    private void initSearchInfoWindow() {
        //Reset the views: hide the description and the image
        mTextView = (TextView) mView.findViewById(mTitleId);
        mView.findViewById(mDescriptionId).setVisibility(View.GONE);
        mView.findViewById(mImageId).setVisibility(View.GONE);
    }
//------------------------------------------------------------

    @Override
    public void onClose() {
    }


    /**
     * Fills the InfoWindow with the title, descriptions, icon and distance of the item.
     */
    @Override
    public void onOpen(final ExtendedOverlayItem item) {
        String title = item.getTitle();
        if (title == null)
            title = "";
        // The title is set on every call, with an empty string for null, so no text from a
        // previous item remains.
        TextView textView = (TextView) mView.findViewById(mTitleId);
        textView.setText(title);

        TextView descTextView = (TextView) mView.findViewById(mDescriptionId);
        String snippet = item.getDescription();
        // The description and the sub-description below are each shown only when non-null and
        // non-empty; otherwise they are hidden.
        if (snippet != null && !snippet.equals("")) {
            descTextView.setText(snippet);
            descTextView.setVisibility(View.VISIBLE);
        } else
            descTextView.setVisibility(View.GONE);
        TextView subDescTextView = (TextView) mView.findViewById(mSubDescriptionId);
        String subDescription = item.getSubDescription();
        if (subDescription != null && !"".equals(subDescription)) {
            subDescTextView.setText(subDescription);
            subDescTextView.setVisibility(View.VISIBLE);
        } else
            subDescTextView.setVisibility(View.GONE);

        // The item's related object must be a POI or this cast throws. This reference is what the
        // tap handler later centres the map on.
        mSelectedPOI = (POI) item.getRelatedObject();
        // This lookup uses the generated R id rather than mImageId, and the image always shows
        // mIconId.
        ImageView imageView = (ImageView) mView.findViewById(R.id.bubble_image);
        imageView.setImageResource(mIconId);
        imageView.setVisibility(View.VISIBLE);
        
        TextView distanceTextView = (TextView) mView.findViewById(R.id.distance);
        if (mSelectedPOI.mDistance != 0.0){
	        // The distance is divided by 1000 for the "km." label, e.g. 1534 becomes "1.53". The
	        // default locale may use a comma as the separator. A distance of exactly 0.0 hides
	        // the view.
	        String distance = String.format("%.2f", (mSelectedPOI.mDistance / 1000));
	        distanceTextView.setText(distance + " km.");
	        distanceTextView.setVisibility(View.VISIBLE);
        } else
        	distanceTextView.setVisibility(View.GONE);
    }

}
