package com.eltania.tsquare.imobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shows images from the network in list rows: the placeholder at once, the image when it has been
 * loaded off the UI thread. Loaded images are kept in memory, unless the manager is made for
 * snapshots that change (CCTV), which are loaded again each time.
 */
public class ImageManager {

	private static final String TAG = "ImageManager";
	private static final ExecutorService mLoader = Executors.newFixedThreadPool(2);

	private final Map<String, Bitmap> mCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> mBoundUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final boolean mReloadEachTime;

	public ImageManager(Context context) {
		this(context, false);
	}

	public ImageManager(Context context, boolean reloadEachTime) {
		mReloadEachTime = reloadEachTime;
	}

	public void displayImage(final String url, int placeholderRes, final Activity activity, final ImageView imageView) {
		mBoundUrls.put(imageView, url);
		Bitmap cached = mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(placeholderRes);
		if (url == null || url.length() == 0)
			return;
		mLoader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null)
					return;
				if (!mReloadEachTime)
					mCache.put(url, bitmap);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The row may have been bound to another image meanwhile.
						if (url.equals(mBoundUrls.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private static Bitmap load(String url) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			InputStream in = response.getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, url + ": " + e);
			return null;
		}
	}
}
