/*
 * Stand-in for osmdroid-bonuspack's POI (no registry serves the version the app uses): a point of
 * interest with its thumbnail, which is loaded over HTTP off the UI thread and kept, or loaded
 * again on every request for images that change (live cameras).
 */
package org.osmdroid.bonuspack.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.util.GeoPoint;

public class POI {

	public int mServiceId;
	public String mType;
	public String mDescription;
	public GeoPoint mLocation;
	public String mUrl;
	public String mThumbnailPath;
	public double mDistance;
	public double mRate;
	private final boolean mReloadThumbnail;
	private Bitmap mThumbnail;

	public POI(int serviceId) {
		this(serviceId, false);
	}

	/** reloadThumbnail: fetch the thumbnail anew on each request instead of keeping it. */
	public POI(int serviceId, boolean reloadThumbnail) {
		mServiceId = serviceId;
		mReloadThumbnail = reloadThumbnail;
	}

	/** Blocking: the thumbnail at mThumbnailPath, or null when there is none or it cannot be had. */
	public Bitmap getThumbnail() {
		if (mThumbnail != null && !mReloadThumbnail)
			return mThumbnail;
		if (mThumbnailPath == null || mThumbnailPath.length() == 0)
			return null;
		try {
			InputStream in = new DefaultHttpClient().execute(new HttpGet(mThumbnailPath)).getEntity().getContent();
			try {
				mThumbnail = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mThumbnail;
	}

	/** Loads the thumbnail on another thread and puts it in the view, unless the view shows another POI by then. */
	public void fetchThumbnailOnThread(final ImageView imageView) {
		imageView.setTag(this);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return getThumbnail();
			}

			@Override
			protected void onPostExecute(Bitmap thumbnail) {
				if (thumbnail != null && imageView.getTag() == POI.this)
					imageView.setImageBitmap(thumbnail);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
