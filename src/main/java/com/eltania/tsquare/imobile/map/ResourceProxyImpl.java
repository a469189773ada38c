/*
 * Overrides osmdroid's resource lookups. Each resource enum constant's name is looked up as an app
 * resource of the matching type. A non-zero id returns the app's version; otherwise the osmdroid
 * default is used.
 */
package com.eltania.tsquare.imobile.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;

/**
 * osmdroid's texts and pictures: the app's own resource of the same name where it has one,
 * osmdroid's otherwise.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context mContext;

	public ResourceProxyImpl(Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	/**
	 * getIdentifier returns 0 when no resource matches, which each getter treats as the signal to
	 * fall back.
	 */
	private int appResource(String name, String type) {
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}

	@Override
	public String getString(string pResId) {
		int id = appResource(pResId.name(), "string");
		return id != 0 ? mContext.getString(id) : super.getString(pResId);
	}

	@Override
	public Bitmap getBitmap(bitmap pResId) {
		int id = appResource(pResId.name(), "drawable");
		// A new bitmap is decoded on every call.
		return id != 0 ? BitmapFactory.decodeResource(mContext.getResources(), id) : super.getBitmap(pResId);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Drawable getDrawable(bitmap pResId) {
		int id = appResource(pResId.name(), "drawable");
		return id != 0 ? mContext.getResources().getDrawable(id) : super.getDrawable(pResId);
	}
}
