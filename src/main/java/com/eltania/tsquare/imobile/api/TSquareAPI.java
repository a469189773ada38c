package com.eltania.tsquare.imobile.api;

import android.os.Looper;
import android.util.Log;

import com.eltania.tsquare.imobile.message.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the T-Square server: identification, agreement, access log, WAP charging, push
 * messages, server time, taxis and advertisements. Every reply is JSON.
 */
public class TSquareAPI {

	private static final String TAG = "TSquareAPI";
	private static final String API_URL = "https://app.tsquare.example/imobile-api/";

	private static TSquareAPI m_TSquareAPI = null;

	/**
	 * Calls whose result is ignored are sent from here when made on the UI thread, one at a
	 * time in call order.
	 */
	private final ExecutorService mSender = Executors.newSingleThreadExecutor();

	public static TSquareAPI getInstance() {
		if (m_TSquareAPI == null)
			m_TSquareAPI = new TSquareAPI();
		return m_TSquareAPI;
	}

	private JSONObject request(String api, String... params) throws IOException {
		StringBuilder url = new StringBuilder(API_URL).append(api).append(".php?");
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(params[i]).append('=').append(encode(params[i + 1])).append('&');
		}
		HttpClient client = new DefaultHttpClient();
		String body = client.execute(new HttpGet(url.toString()), new BasicResponseHandler());
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new IOException("Bad reply from " + api + ": " + body, e);
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	/** Sends a call whose reply is not read, off the UI thread when called on it. */
	private void send(final String api, final String... params) {
		Runnable call = new Runnable() {
			@Override
			public void run() {
				try {
					request(api, params);
				} catch (IOException e) {
					Log.w(TAG, api + ": " + e);
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			mSender.execute(call);
		else
			call.run();
	}

	/**
	 * @return permit (1 = allowed), status (0 = expired, 1 = not expired), expiry date
	 *         "yyyy-MM-dd HH:mm:ss" and package code
	 */
	public String[] getIdentification(String imei, String line1Number, String simSerial) throws IOException {
		JSONObject json = request("identification", "imei", imei, "tel", line1Number, "sim", simSerial);
		return new String[] { json.optString("permit"), json.optString("status"),
				json.optString("expire_date"), json.optString("package") };
	}

	public void setAgreement(String imei, String accept, String version) {
		send("agreement", "imei", imei, "accept", accept, "version", version);
	}

	public void updateAccessLog(String imei, String status) {
		send("access_log", "imei", imei, "status", status);
	}

	/** @return result ("1" charged, "2" problem, "0" failure) and the new expiry date or message */
	public String[] updateWapCharging(String imei, String imsi, String productKey, String svCode, String expireDate) {
		try {
			JSONObject json = request("wap_charging", "imei", imei, "imsi", imsi, "productkey", productKey,
					"sv_code", svCode, "expire_date", expireDate);
			return new String[] { json.optString("result"), json.optString("detail") };
		} catch (IOException e) {
			Log.w(TAG, "updateWapCharging: " + e);
			return new String[] { "0", "" };
		}
	}

	/** @return the pushed messages, or null when they cannot be read */
	public ArrayList<Message> getNotificationMessages() {
		try {
			JSONArray list = request("messages").getJSONArray("Messages");
			ArrayList<Message> messages = new ArrayList<Message>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				messages.add(new Message(item.getString("date"), item.getString("payload")));
			}
			return messages;
		} catch (Exception e) {
			Log.w(TAG, "getNotificationMessages: " + e);
			return null;
		}
	}

	/** @return the server time, "yyyy-MM-dd HH:mm:ss" */
	public String getTimestamp() throws IOException {
		return request("timestamp").optString("timestamp");
	}

	/**
	 * @return in group, "lat,lon", meter on, tracking limit, within distance, taxi GPS online
	 *         ("0" is no for each flag)
	 */
	public String[] getTaxiData(String taxiId, double latitude, double longitude) throws IOException {
		JSONObject json = request("taxi_data", "taxi_id", taxiId, "lat", String.valueOf(latitude), "lon",
				String.valueOf(longitude));
		return new String[] { json.optString("group"), json.optString("location"), json.optString("meter"),
				json.optString("limit"), json.optString("distance"), json.optString("gps") };
	}

	/** @return a JSON array of the taxis near the point, [{"lat":..,"lng":..}], or null */
	public String findTaxi(double latitude, double longitude, int radius) {
		try {
			return request("find_taxi", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude),
					"radius", String.valueOf(radius))
					.getJSONArray("Taxis").toString();
		} catch (Exception e) {
			Log.w(TAG, "findTaxi: " + e);
			return null;
		}
	}

	/** @return the ids of the taxis that match the typed id, or null when none */
	public List<String> getListTaxi(String typedId) {
		try {
			JSONArray ids = request("list_taxi", "taxi_id", typedId).getJSONArray("Taxis");
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < ids.length(); i++)
				list.add(ids.getString(i));
			return list.isEmpty() ? null : list;
		} catch (Exception e) {
			Log.w(TAG, "getListTaxi: " + e);
			return null;
		}
	}

	/** @return total, ad id, image URL, link and promotion flag (1 = promotion page), or null */
	public String[] getAdvertiseImage(int index) {
		try {
			JSONObject json = request("advertise_image", "index", String.valueOf(index));
			return new String[] { json.getString("total"), json.getString("id"), json.getString("image"),
					json.getString("link"), json.getString("promotion") };
		} catch (Exception e) {
			Log.w(TAG, "getAdvertiseImage: " + e);
			return null;
		}
	}

	/** @return total, ad id and text, or null */
	public String[] getAdvertiseText(int index) {
		try {
			JSONObject json = request("advertise_text", "index", String.valueOf(index));
			return new String[] { json.getString("total"), json.getString("id"), json.getString("text") };
		} catch (Exception e) {
			Log.w(TAG, "getAdvertiseText: " + e);
			return null;
		}
	}

	public void updateAdvertiseImageTouchLog(String adId) {
		send("advertise_touch", "id", adId);
	}
}
