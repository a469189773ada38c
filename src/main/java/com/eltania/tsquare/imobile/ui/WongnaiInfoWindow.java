/*
 * Fills and handles the map bubble for a rated restaurant. onOpen writes the title and shows the
 * item's description only when it is non-empty. It sets the rating bar from the POI's mRate, puts
 * the icon in place and asks the POI to fetch its thumbnail into that view on another thread. The
 * distance is shown only when it is non-zero. The POI from the item's related object is kept so
 * the tap handler built in the constructor can open its mUrl.
 */
package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;

import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

/**
 * Bubble for a Wongnai restaurant (layout poi_bubble_rate): name, category, review score, thumbnail
 * and distance. Tapping it closes the bubble and opens the restaurant's page.
 */
public class WongnaiInfoWindow extends InfoWindow {

	/**
	 * Looked up by name once and shared by every instance of this class; 0 means not yet looked
	 * up.
	 */
	static int mTitleId = 0, mDescriptionId = 0, mSubDescriptionId = 0, mImageId = 0;
	private int mIconId;
	private POI mSelectedPOI;

	private static void setResIds(Context context) {
		String packageName = context.getPackageName();
		mTitleId = context.getResources().getIdentifier("id/bubble_title", null, packageName);
		mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
		mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
		mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
		// getIdentifier returns 0 for a name it cannot find; only title and description are
		// checked, and a miss is logged, not thrown.
		if (mTitleId == 0 || mDescriptionId == 0)
			Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in " + packageName);
	}

	public WongnaiInfoWindow(int iconId, int layoutResId, final MapView mapView) {
		super(layoutResId, mapView);
		// Only the first instance pays for the lookups by name.
		if (mTitleId == 0)
			setResIds(mapView.getContext());
		// A Wongnai POI carries its page, not its location.
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
				// Reads mSelectedPOI, which the most recent onOpen set.
				mapView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSelectedPOI.mUrl)));
			}
		});
		mIconId = iconId;
	}

	@Override
	public void onOpen(ExtendedOverlayItem item) {
		String title = item.getTitle();
		if (title == null)
			title = "";
		((TextView) mView.findViewById(mTitleId)).setText(title);

		// The description is the restaurant's category.
		TextView descTextView = (TextView) mView.findViewById(mDescriptionId);
		String snippet = item.getDescription();
		// A null or empty category hides the row; GONE also frees its space, unlike INVISIBLE.
		if (snippet != null && !snippet.equals("")) {
			descTextView.setText(snippet);
			descTextView.setVisibility(View.VISIBLE);
		} else
			descTextView.setVisibility(View.GONE);
		mView.findViewById(mSubDescriptionId).setVisibility(View.GONE);

		// The related object must be a POI; its mRate is cast to float for the rating bar.
		mSelectedPOI = (POI) item.getRelatedObject();
		((RatingBar) mView.findViewById(R.id.bubble_rate)).setRating((float) mSelectedPOI.mRate);
		ImageView imageView = (ImageView) mView.findViewById(mImageId);
		imageView.setImageResource(mIconId);
		imageView.setVisibility(View.VISIBLE);
		// The icon stays as a placeholder while the thumbnail is fetched into this same image
		// view.
		mSelectedPOI.fetchThumbnailOnThread(imageView);

		TextView distanceTextView = (TextView) mView.findViewById(R.id.distance);
		if (mSelectedPOI.mDistance != 0.0) {
			// Wongnai distances are in metres, e.g. 1534 shows as "1.53 km.".
			distanceTextView.setText(String.format("%.2f", (mSelectedPOI.mDistance / 1000)) + " km.");
			distanceTextView.setVisibility(View.VISIBLE);
		} else
			distanceTextView.setVisibility(View.GONE);
	}

	/**
	 * Nothing is kept between open and close, so there is nothing to stop here.
	 */
	@Override
	public void onClose() {
	}
}
