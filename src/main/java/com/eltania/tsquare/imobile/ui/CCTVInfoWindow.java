package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Bubble for a CCTV marker: the camera's name, distance and its current snapshot, loaded afresh on
 * each open. The handler set by setDirectionHandler gets what 0 when the snapshot starts loading
 * and what 1 when it has loaded or the bubble closes first, so the map can pause its own
 * downloads meanwhile. Tapping the bubble closes it and centres the map on the camera at zoom 17.
 */
public class CCTVInfoWindow extends InfoWindow {

	static int mTitleId = 0, mDescriptionId = 0, mSubDescriptionId = 0, mImageId = 0;
	private int mIconId;
	private Handler mHandler;
	private POI mSelectedPOI;
	private SnapshotTask mSnapshotTask;

	private static void setResIds(Context context) {
		String packageName = context.getPackageName();
		mTitleId = context.getResources().getIdentifier("id/bubble_title", null, packageName);
		mDescriptionId = context.getResources().getIdentifier("id/bubble_description", null, packageName);
		mSubDescriptionId = context.getResources().getIdentifier("id/bubble_subdescription", null, packageName);
		mImageId = context.getResources().getIdentifier("id/bubble_image", null, packageName);
		if (mTitleId == 0 || mDescriptionId == 0)
			Log.e("BONUSPACK", "DefaultInfoWindow: unable to get res ids in " + packageName);
	}

	/**
	 * Must be called before the first open, since the snapshot messages go to it without a null
	 * check.
	 */
	public void setDirectionHandler(Handler handler) {
		mHandler = handler;
	}

	public CCTVInfoWindow(int iconId, int layoutResId, final MapView mapView) {
		super(layoutResId, mapView);
		if (mTitleId == 0)
			setResIds(mapView.getContext());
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

	@Override
	public void onOpen(ExtendedOverlayItem item) {
		String title = item.getTitle();
		if (title == null)
			title = "";
		((TextView) mView.findViewById(mTitleId)).setText(title);

		TextView descTextView = (TextView) mView.findViewById(mDescriptionId);
		String snippet = item.getDescription();
		if (snippet != null && !snippet.equals("")) {
			descTextView.setText(snippet);
			descTextView.setVisibility(View.VISIBLE);
		} else
			descTextView.setVisibility(View.GONE);
		mView.findViewById(mSubDescriptionId).setVisibility(View.GONE);

		// The related object must be a POI; its thumbnail path is the camera's snapshot.
		mSelectedPOI = (POI) item.getRelatedObject();
		ImageView imageView = (ImageView) mView.findViewById(mImageId);
		imageView.setImageResource(mIconId);
		imageView.setVisibility(View.VISIBLE);

		TextView distanceTextView = (TextView) mView.findViewById(com.eltania.tsquare.imobile.R.id.distance);
		if (mSelectedPOI.mDistance != 0.0) {
			// Metres shown as km., e.g. 1534 becomes "1.53 km.".
			distanceTextView.setText(String.format("%.2f", (mSelectedPOI.mDistance / 1000)) + " km.");
			distanceTextView.setVisibility(View.VISIBLE);
		} else
			distanceTextView.setVisibility(View.GONE);

		mHandler.sendEmptyMessage(0);
		mSnapshotTask = new SnapshotTask(imageView);
		mSnapshotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mSelectedPOI);
	}

	@Override
	public void onClose() {
		// A snapshot still loading is dropped, and the map is told it may download again.
		if (mSnapshotTask != null) {
			mSnapshotTask.cancel(true);
			mSnapshotTask = null;
			mHandler.sendEmptyMessage(1);
		}
	}

	private class SnapshotTask extends AsyncTask<POI, Void, Bitmap> {
		private final ImageView mImageView;

		SnapshotTask(ImageView imageView) {
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(POI... params) {
			return params[0].getThumbnail();
		}

		@Override
		protected void onPostExecute(Bitmap snapshot) {
			if (snapshot != null)
				mImageView.setImageBitmap(snapshot);
			mSnapshotTask = null;
			mHandler.sendEmptyMessage(1);
		}
	}
}
