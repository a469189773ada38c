package com.eltania.tsquare.imobile.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads a JSON object from a file in the app's assets, e.g. intersections.json and estate.json.
 */
public class JSONParserFile {

	private Context mContext;

	public JSONParserFile(Context context) {
		mContext = context;
	}

	/**
	 * Returns the asset's JSON object, or null when the asset is missing or is not a JSON object.
	 */
	public JSONObject getJSONData(String fileName) {
		try {
			InputStream in = mContext.getAssets().open(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
