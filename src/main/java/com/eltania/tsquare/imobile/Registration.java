/*
 * Shows the purchase screen for subscription packages. Each package entry opens a WAP payment page
 * in WapWebViewActivity. When that page returns, or the user runs a manual check, ValidateXmlTask
 * asks the WAP validation service for the current subscription. When the service reports status
 * 400, UpdateUserDataOnTTETServer records the bought package through TSquareAPI, stores the new
 * expiry date and package code in TSUtility, and refreshes the summaries built by initPreference.
 * Package buttons and the manual check act only when updateConnectedFlags finds a mobile data
 * connection, and the progress dialog field is shared by the two chained tasks.
 */
package com.eltania.tsquare.imobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.purchasing.WapWebViewActivity;
import com.eltania.tsquare.imobile.purchasing.WapXmlParser;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParserException;

public class Registration extends SherlockPreferenceActivity {
	
	/**
	 * The one running validation task; each start path cancels and replaces it so that only one
	 * validation result drives the dialogs.
	 */
	private ValidateXmlTask 			mValidateXmlTask;
	/**
	 * Opened by ValidateXmlTask.onPreExecute; dismissed by that task on failure or a non-400
	 * status, otherwise by UpdateUserDataOnTTETServer once the server update returns.
	 */
	private ProgressDialog				progressDialog;
	private IconPreferenceScreen		mRegisDay, mRegisWeek, mRegisMonth, mRegis3Months, mCurrentPackage, mTimeRemaining, mCheckTimeRemaining;
	String								DELIVERED = "TS_SMS_DELIVERED";	
	/**
	 * Static, so the flags are shared by every instance and hold the result of the latest
	 * updateConnectedFlags call.
	 */
	private static boolean 				wifiConnected = false;
	private static boolean 				mobileConnected = false;
	/**
	 * Language code appended to the payment URLs; initPreference overwrites it with "th" or "en"
	 * from the language_thai setting.
	 */
	private String						mLang = "th";
	/**
	 * Lets onActivityResult recognise a return from the payment web view.
	 */
	private final int 					WAP_WEBVIEW_REQUEST_CODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Closes the screen when the shared utility has no app context, the same check onResume
		// makes.
		if(TSUtility.getInstance().getAppContext()==null)	{ finish(); }
		
		addPreferencesFromResource(R.layout.activity_registration);
				
		// Must run before the listeners below are attached, since it assigns the preference fields
		// they are set on.
		initPreference();
		setupActionBar();
		
		//----------------- Check package selection button -----------------//
		mCheckTimeRemaining.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Refreshes the static flags; only an active mobile data connection allows the
				// check, while Wi-Fi alone shows the warning toast.
				updateConnectedFlags();
				if(mobileConnected == true)
				{
					// Cancels any validation already running so two results cannot both act on the
					// shared progress dialog.
					if(mValidateXmlTask!=null)
					{
						mValidateXmlTask.cancel(true);
						mValidateXmlTask = null;
					}
					mValidateXmlTask = new ValidateXmlTask();
					mValidateXmlTask.execute();
				}
				else	{ Toast.makeText(getApplicationContext(), getResources().getString(R.string.wap_network_checking_warning), Toast.LENGTH_SHORT).show(); }
				// Returning false reports the click as not handled, so the default preference
				// behaviour still runs.
				return false;
			}
		});
		
		//----------------- 1Day package button -----------------//
		mRegisDay.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateConnectedFlags();
				if(mobileConnected == true)
				{
					// Opens the payment page; when it returns, onActivityResult starts a
					// validation to pick up the purchase.
					Intent mIntent = new Intent(Registration.this, WapWebViewActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The four package URLs differ only in sv_id: this one uses 5, and the weekly,
					// monthly and three-month buttons use 1, 2 and 3.
					String mStringUrl = "http://wap.billing.example/cgicenter/subscription/payment.ashx" + "?ach_sta_id=30&pj_id=1&sv_id=5&language=" + mLang ;
					mIntent.putExtra("URL", mStringUrl);
					startActivityForResult(mIntent, WAP_WEBVIEW_REQUEST_CODE);
				}
				else	{ Toast.makeText(getApplicationContext(), getResources().getString(R.string.wap_network_checking_warning), Toast.LENGTH_SHORT).show(); }
				return false;
			}
		});
		
		//----------------- Weekly package button -----------------//
		mRegisWeek.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateConnectedFlags();
				if(mobileConnected == true)
				{
					Intent mIntent = new Intent(Registration.this, WapWebViewActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Same flow as the 1Day button, with sv_id=1.
					String mStringUrl = "http://wap.billing.example/cgicenter/subscription/payment.ashx" + "?ach_sta_id=30&pj_id=1&sv_id=1&language=" + mLang ;
					mIntent.putExtra("URL", mStringUrl);
					startActivityForResult(mIntent, WAP_WEBVIEW_REQUEST_CODE);
				}
				else	{ Toast.makeText(getApplicationContext(), getResources().getString(R.string.wap_network_checking_warning), Toast.LENGTH_SHORT).show(); }
				return false;
			}
		});
		
		//----------------- Monthly package button -----------------//
		mRegisMonth.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateConnectedFlags();
				if(mobileConnected == true)
				{
					Intent mIntent = new Intent(Registration.this, WapWebViewActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					String mStringUrl = "http://wap.billing.example/cgicenter/subscription/payment.ashx" + "?ach_sta_id=30&pj_id=1&sv_id=2&language=" + mLang ;
					mIntent.putExtra("URL", mStringUrl);
					startActivityForResult(mIntent, WAP_WEBVIEW_REQUEST_CODE);
				}
				else	{ Toast.makeText(getApplicationContext(), getResources().getString(R.string.wap_network_checking_warning), Toast.LENGTH_SHORT).show(); }
				return false;
			}
		});
		
		//----------------- 3 Months package button -----------------//
		mRegis3Months.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				updateConnectedFlags();
				if(mobileConnected == true)
				{
					Intent mIntent = new Intent(Registration.this, WapWebViewActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					String mStringUrl = "http://wap.billing.example/cgicenter/subscription/payment.ashx" + "?ach_sta_id=30&pj_id=1&sv_id=3&language=" + mLang ;
					mIntent.putExtra("URL", mStringUrl);
					startActivityForResult(mIntent, WAP_WEBVIEW_REQUEST_CODE);
				}
				else	{ Toast.makeText(getApplicationContext(), getResources().getString(R.string.wap_network_checking_warning), Toast.LENGTH_SHORT).show(); }
				return false;
			}
		});
		
	}
	
	//*************************** Initialise Preference ***************************//	
	private void initPreference()
	{
		Resources	mResources = getResources();
		
		// Each key must exist in activity_registration and resolve to an IconPreferenceScreen, or
		// the cast fails.
		mRegisDay = (IconPreferenceScreen)findPreference("regis_day");		// Register Screen
		mRegisDay.setIcon(mResources.getDrawable(R.drawable.ic_1day));
		
		mRegisWeek  = (IconPreferenceScreen)findPreference("regis_week");	// Register Screen
		mRegisWeek.setIcon(mResources.getDrawable(R.drawable.ic_1week));
		
		mRegisMonth = (IconPreferenceScreen)findPreference("regis_month");	// Register Screen
		mRegisMonth.setIcon(mResources.getDrawable(R.drawable.ic_1month));
		
		mRegis3Months = (IconPreferenceScreen)findPreference("regis_3months");	// Register Screen
		mRegis3Months.setIcon(mResources.getDrawable(R.drawable.ic_3months));
		
		mCurrentPackage = (IconPreferenceScreen)findPreference("current_package");	// Current package
		mCurrentPackage.setIcon(mResources.getDrawable(R.drawable.ic_content));
		// Shows the stored package code translated by getDisplayPackage; rerun after each
		// successful server update and on every resume.
		mCurrentPackage.setSummary(getDisplayPackage(TSUtility.getInstance().getCurrentPackage()));
		
		mTimeRemaining = (IconPreferenceScreen)findPreference("time_remaining");	// Time Remaining
		mTimeRemaining.setIcon(mResources.getDrawable(R.drawable.ic_usage));
		// Shows the time left until the stored expiry date, formatted by getDisplayTime.
		mTimeRemaining.setSummary(getDisplayTime(TSUtility.getInstance().getExpireDate()));
		
		mCheckTimeRemaining = (IconPreferenceScreen)findPreference("check_time_remaining");	// Check Time Remaining
		mCheckTimeRemaining.setIcon(mResources.getDrawable(R.drawable.ic_check));		
		
		// A missing setting reads as false, so English is used unless language_thai is set.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("language_thai", false))		{ mLang="th"; }
		else																						{ mLang="en"; }
	}
	
	private void setupActionBar() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_grey));
		setTitle("Buy");
	}
	
	//*************************** Check Network Connectivity ***************************//
	private void updateConnectedFlags()
	{
        ConnectivityManager 	connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo can return null when no network is active; that case and a
	    // disconnected network both clear both flags.
	    NetworkInfo 			activeInfo = connMgr.getActiveNetworkInfo();
	    if (activeInfo != null && activeInfo.isConnected()) {
	        wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
	        // Only one network type is checked, so at most one flag is true; for example, active
	        // Wi-Fi gives wifi true and mobile false.
	        mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
	    } else {
	        wifiConnected = false;
	        mobileConnected = false;
	    }
	}
	
	//*************************** Get Expire Value ***************************//
	private String getDisplayTime(String pExpireDate)
	{
		String 		mDisplayText="";
		long		mTimeRemain=0;
		// The result is treated as seconds: 86400 per day and 3600 per hour.
		mTimeRemain = TSUtility.getInstance().calculateTimeRemaining(pExpireDate);
		// Only exactly zero shows the expiry text.
		if(mTimeRemain==0)	{ mDisplayText = getResources().getString(R.string.expiry_display_text); }
		else
		{
			// Example: 90000 seconds gives 1 day (90000/86400) and 1 hour ((90000%86400)/3600),
			// shown as "1 <day text> 1 <hour text>"; leftover minutes are dropped.
			int 	mDays = (int)(mTimeRemain/86400);
			int 	mHours = (int)((mTimeRemain%86400)/3600);
			String	stDays = "";
			String	stHours = "";
			stDays = String.valueOf(mDays);
			stHours = String.valueOf(mHours);
			mDisplayText =  stDays + " " + getResources().getString(R.string.date_display_text) + " " + stHours + " " + getResources().getString(R.string.time_display_text);						
		}
		return mDisplayText;
	}
	
	//*************************** Get Current Package ***************************//
	private String getDisplayPackage(String packageName)
	{
		String		retStr = "";
		
		// Codes 13 to 16 are the service codes that ValidateXmlTask writes into svCodeStr; any
		// other value, including an empty string, shows the no-package text. packageName must be
		// non-null, since equals is called on it.
		if(packageName.equals("Free"))				{ retStr = getResources().getString(R.string.free_package_display_text); }
		else if(packageName.equals("13"))			{ retStr = getResources().getString(R.string.traffic_1week_display_text); }
		else if(packageName.equals("14"))			{ retStr = getResources().getString(R.string.traffic_1month_display_text); }
		else if(packageName.equals("15"))			{ retStr = getResources().getString(R.string.traffic_3month_display_text); }
		else if(packageName.equals("16"))			{ retStr = getResources().getString(R.string.traffic_1day_display_text); }
		else										{ retStr = getResources().getString(R.string.no_package_display_text) ;}
		
		return retStr;
	}
	
	//*************************** Validate package class ***************************//
	private class ValidateXmlTask extends AsyncTask<Void, Void, InputStream> {
		
		/**
		 * Filled in doInBackground by getIdentification; entries 0 and 2 are passed to
		 * displayPackageDlg when the status is not 400.
		 */
		String[] 					chkResult = new String[3];
		
		@Override
		protected void onPreExecute() {
			// An indeterminate, cancelable dialog; cancelling it stops this task and shows the
			// cancel warning dialog.
			progressDialog = ProgressDialog.show(Registration.this,
					 				getResources().getString(R.string.infodialog_title), "Checking...",
					 				true, true, new DialogInterface.OnCancelListener() {
										public void onCancel(DialogInterface pd) {
											mValidateXmlTask.cancel(true);											
											dialogCancelCheckUsageTime();
										}
									});			
	    }
		
		@Override
		protected InputStream doInBackground(Void... params) {
			InputStream stream = null;
			try {
				String					mStringUrl ="";
				// The device id, line number and SIM serial from the telephony service are sent to
				// getIdentification before the validation request.
				TelephonyManager 		mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				chkResult = TSquareAPI.getInstance().getIdentification(mTeleManager.getDeviceId(), mTeleManager.getLine1Number(), mTeleManager.getSimSerialNumber());
				// The language parameter is left empty here, unlike the payment URLs, which append
				// mLang.
				mStringUrl = "http://wap.billing.example/cgicenter/subscription/validatemember.ashx" + "?pj_id=1&usr=YOUR_WAP_USER&pwd=YOUR_WAP_PASSWORD" + "&language=" ;
				// Any IOException, including the timeout and protocol errors rethrown by
				// wapHttpRequest, leaves stream null, and a non-200 reply also returns null.
				stream = wapHttpRequest(mStringUrl);
			
			} catch (IOException e) {}
			
			return stream;
		}
		
		@Override
		protected void onPostExecute(InputStream in) {
			// Null covers both network errors and non-200 responses, and both show the same
			// problem toast.
			if(in==null) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.validate_package_problem), Toast.LENGTH_LONG).show();			
			}
			else
			{
				WapXmlParser.ValidateEntry 	mValidateEntry = null;
				WapXmlParser 				mWapXmlParser = new WapXmlParser();
				
				try {
					mValidateEntry = mWapXmlParser.parseValidateEntry(in);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Status code 400: update the bought package on the server
				if(Integer.parseInt(mValidateEntry.status_code)==400)
				{
					String				svCodeStr = "";
					
					// Convert Sv_name to Sv_code
					if(mValidateEntry.sv_name.contains("10"))				{ svCodeStr = "13"; }	// 1 week
					else if(mValidateEntry.sv_name.contains("30"))			{ svCodeStr = "14"; }	// 1 month
					else if(mValidateEntry.sv_name.contains("60"))			{ svCodeStr = "15"; }	// 3 months
					else if(mValidateEntry.sv_name.contains("5"))			{ svCodeStr = "16"; }	// 1 day
					
					UpdateUserDataOnTTETServer	mUpdateUserDataOnTTETServer = new UpdateUserDataOnTTETServer();
					// The argument order must match the urls[0] to urls[3] reads in
					// UpdateUserDataOnTTETServer.
					mUpdateUserDataOnTTETServer.execute(mValidateEntry.productkey, mValidateEntry.expire_date, mValidateEntry.sv_name, svCodeStr);
				}
				else
				{
					// chkResult[0] selects the dialog message and chkResult[2] is the date shown
					// with it.
					displayPackageDlg(chkResult[0], chkResult[2]);
					progressDialog.dismiss();
				}
			}
		}
	}
	
	//*************************** Update user data to TTETServer ***************************//
	private class UpdateUserDataOnTTETServer extends AsyncTask<String, Void, String[]>
	{			
		/**
		 * Copied from the execute arguments so onPostExecute can still use svCode and svName after
		 * the background call.
		 */
		String			productKey, expireDate, svName, svCode;
		
		@Override
		protected String[] doInBackground(String... urls) {
			productKey = urls[0];
			expireDate = urls[1];
			svName = urls[2];
			svCode = urls[3];
			
			// Sends the device id, IMSI, product key, service code and expiry date; result[0] is a
			// status and result[1] an expiry date.
			String[]		sResult = TSquareAPI.getInstance().updateWapCharging(TSUtility.getInstance().getDeviceID(), TSUtility.getInstance().getIMSI(), productKey, svCode, expireDate);
			
            return sResult;
        }
		
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String[] result) {
			
			// Status "1" stores the new expiry date and package code, rebuilds the summaries
			// through initPreference, then shows the confirmation. Status "2" shows the package
			// dialog through its third branch, and any other status only closes the progress
			// dialog.
			if(result[0].equals("1"))
			{
				TSUtility.getInstance().setExpireDate(result[1]);
				TSUtility.getInstance().setCurrentPackage(svCode);
				initPreference();
				showMatchedKey(svName, result[1]);
			}
			else if(result[0].equals("2"))
			{
				displayPackageDlg(result[0], result[1]);
			}
			
			// Dismiss progress dialog
			progressDialog.dismiss();
		}
	}
	
	//*************************** WAP Listing Services Class ***************************//
	private class ServiceListXmlTask extends AsyncTask<Void, Void, InputStream> {
		
		@Override
		protected InputStream doInBackground(Void... params) {
			InputStream stream = null;			
			try {
				// Uses the same WAP request path as validation, but for the service list; the
				// result is only logged.
				String mStringUrl ="http://wap.billing.example/cgicenter/subscription/list_service.ashx" + "?pj_id=1&usr=YOUR_WAP_USER&pwd=YOUR_WAP_PASSWORD" + "&language=" ;
				stream = wapHttpRequest(mStringUrl);
			}
			catch (IOException e) {}
			return stream;
		}
		
		@Override
		protected void onPostExecute(InputStream in) {
			
			if(in!=null)
			{
				WapXmlParser mWapXmlParser = new WapXmlParser();
				try {
					// Each entry's name and URL are written to the debug log under the "TEE" tag.
					for(WapXmlParser.ServiceListEntry mListValue : mWapXmlParser.parseServiceList(in))
					{
						Log.d("TEE", mListValue.service_name);
						Log.d("TEE", mListValue.service_url);
					}					
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
	}
	
	//*************************** WAP HTTP Request ***************************//
	public InputStream wapHttpRequest(String url) throws IOException {	
		
		// Stays null unless the server answers 200, so callers treat null as failure.
		InputStream is = null;					
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpGet mHttpGet = new HttpGet(url);
		// Identification headers: an empty product key, the device id and IMSI from TSUtility, and
		// the device name as USER_AGENT.
		mHttpGet.addHeader("X_PRODUCTKEY","");
		mHttpGet.addHeader("X_IMEI",TSUtility.getInstance().getDeviceID());
		mHttpGet.addHeader("X_IMSI",TSUtility.getInstance().getIMSI());
		mHttpGet.addHeader("USER_AGENT",android.os.Build.DEVICE);
		
		try {		
			HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
			StatusLine mStatusline = mHttpResponse.getStatusLine();
			int statusCode = mStatusline.getStatusCode();
			
			// Only status 200 returns the body stream, which the caller reads; any other status
			// returns null without an exception.
			if (statusCode == 200) {
				HttpEntity mHttpEntity = mHttpResponse.getEntity();
				is = mHttpEntity.getContent();
			}
		} catch (ConnectTimeoutException e){	
			// ConnectTimeoutException and ClientProtocolException are caught before IOException
			// because they are subclasses of it; each failure is rethrown as a new exception of
			// the same type.
			throw new ConnectTimeoutException();
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException();
		}		
		return is;
	}
	
	//******************** Display Package Dialog ********************//
	public void displayPackageDlg(String status, String pExpireDate)
	{
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title));
		
		String				msg;
		
		// Status "0" shows a message with no date; "1" appends the expiry date; any other value,
		// such as "2", joins two texts and appends the date. The char ' ' joins as a space because
		// the left side is a String.
		if(status.equals("0") )			{ msg = getResources().getString(R.string.display_package_1); }
		else if(status.equals("1"))		{ msg = getResources().getString(R.string.display_package_2) + ' ' + pExpireDate; }
		else 							{ msg = getResources().getString(R.string.display_package_3) + getResources().getString(R.string.display_package_4)+ ' ' + pExpireDate; } 
				
		mAlertDialog.setMessage(msg);
		mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					 
				public void onClick(DialogInterface dialog, int which) {				
					dialog.dismiss();
				}
		}); 
		mAlertDialog.show();
	}
	
	//******************** Confirm Matchkey Dialog ********************//
	public void showMatchedKey(String packageName, String pExpireDate)
	{
		AlertDialog 			mAlertDialog = new AlertDialog.Builder(this).create();
		String					msg;
       	
       	mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title));
		// The message is the subject text, the package name, the ending text and the expiry date,
		// each separated by one space.
		msg = getResources().getString(R.string.confirm_matchkey_subject_text) + ' ' +packageName + ' ' + getResources().getString(R.string.confirm_matchkey_ending_text) + ' ' + pExpireDate ;
		mAlertDialog.setMessage(msg);
		mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					 
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		mAlertDialog.show();
	}
	
	//******************** Cancel Check Input Dialog ********************//
	public void dialogCancelCheckUsageTime()
	{
		AlertDialog 		mAlertDialog = new AlertDialog.Builder(this).create();
       	
       	mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
       	mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title));
       	
		mAlertDialog.setMessage(getResources().getString(R.string.cancel_buying_warning));
		// Cannot be dismissed with back, so the user must press OK or exit.
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
					 
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();							
				}
		});

		// The exit button starts a fresh validation and replaces any running task.
		mAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.exit_button_text), new DialogInterface.OnClickListener() {
					 
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(mValidateXmlTask!=null)
					{
						mValidateXmlTask.cancel(true);
						mValidateXmlTask = null;
					}
					mValidateXmlTask = new ValidateXmlTask();
					mValidateXmlTask.execute();
								
				}
		});
		
		mAlertDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
		// Any result code from the payment view triggers a validation, so a purchase is checked
		// even when the page closes without a result.
		case WAP_WEBVIEW_REQUEST_CODE:
			if(mValidateXmlTask!=null)
			{
				mValidateXmlTask.cancel(true);
				mValidateXmlTask = null;
			}
			mValidateXmlTask = new ValidateXmlTask();
			mValidateXmlTask.execute();
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session runs from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		
		// Same missing-context check as onCreate, repeated each time the screen returns to the
		// foreground.
		if(TSUtility.getInstance().getAppContext()==null)	{ finish(); }
		TrackingManager.onStartTracking(this);
		// Rebuilds the summaries and the language from stored values so the screen shows changes
		// made while it was hidden.
		initPreference();
		super.onResume();
	}
		
	@Override
	protected void onPause() {
		// Stops the tracking started in onResume.
		TrackingManager.onStopTracking();
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        	// The action bar home icon closes the screen.
        	case android.R.id.home:
        		finish();
        		return true;
		}	
    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed() {
		// Back closes the screen directly with finish().
		finish();
	}
		
	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the stored language so that strings follow it after a configuration change.
		TSUtility.getInstance().updateLocale(TSUtility.getInstance().getLanguage(),this);
	}
}
