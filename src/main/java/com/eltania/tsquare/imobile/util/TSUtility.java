/*
 * Holds app-wide state and device helpers in one lazily created singleton that callers reach
 * through getInstance. Most helpers dereference an application Context, so setAppContext has to
 * run first. Feature flags, Twitter credentials and UI toggles persist to the default
 * SharedPreferences, but only after setPreference has loaded them; until then their getters return
 * in-memory fields and their setters do nothing. Session values such as package, expiry,
 * confirmation and SMS state live only in memory. The remaining methods query platform services
 * for connectivity, telephony identifiers, last known location, contacts, running tasks and screen
 * traits, and build a support email.
 */
package com.eltania.tsquare.imobile.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;
import com.eltania.tsquare.imobile.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

public class TSUtility {

	// Public Enum
	public enum Status {
		/**
		 * Each constant carries an integer code returned by getCode: EXPIRE is 0 and NOT_EXPIRE is
		 * 1, so here the code equals the ordinal.
		 */
		EXPIRE(0), NOT_EXPIRE(1);
		
		private int code;

		private Status(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}
	
	public enum SMSRequest {
		/**
		 * START maps to 0 and STOP to 1; the instance's own SMS request state further down is a
		 * plain boolean, not one of these codes.
		 */
		START(0), STOP(1);
		
		private int code;

		private SMSRequest(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}
	
	public enum EULAStatus {
		/**
		 * FALSE maps to 0 and OK to 1, read back through getCode.
		 */
		FALSE(0), OK(1);
		
		private int code;

		private EULAStatus(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	public enum packageList {
		/**
		 * Codes start at 1, so each getCode equals ordinal()+1: ONE_WEEK gives 1 and NONE gives 6.
		 */
		ONE_WEEK(1), ONE_MONTH(2), THREE_MONTHS(3), ONE_YEAR(4), FREE(5), NONE(6);

		private int code;

		private packageList(int c) {
			code = c;
		}

		public int getCode() {
			return code;
		}
	}

	public enum packageTelCode {
		/**
		 * The string codes are returned verbatim by getCode; this enum has no THREE_MONTHS or FREE
		 * constant, so it does not line up name for name with packageList.
		 */
		ONE_WEEK("4150001"), ONE_MONTH("4150002"),ONE_YEAR("4150003"),
		NONE("0");
		private String code;

		private packageTelCode(String c) {
			code = c;
		}

		public String getCode() {
			return code;
		}
	}


	/**
	 * Shared instance, created on the first getInstance call and then held in this static field.
	 */
	private static TSUtility m_TSUtility = null;
	/**
	 * Has to be supplied through setAppContext before calling any helper that reads it, since
	 * those helpers use it without a null check.
	 */
	private Context m_AppContext = null;
	/**
	 * Stays at the medium-density constant until initDeviceScreen copies the real value from an
	 * Activity's display.
	 */
	private int mDensityDpi = DisplayMetrics.DENSITY_MEDIUM;
	private String mLang = "th";
	private String mTokenId = null;
	private int mStatus;
	private boolean mSMSRequest;
	private boolean mNewMessage;
	private String mCurrentPackage = "No current package";
	private String mExpireDate = null;
	private String mConfirmDetail = null;
	private boolean mConfirmStatus;
	private boolean mPurchaseStatus;
	/**
	 * Stays null until setPreference runs; every persisted getter and setter tests it, so before
	 * that call the field defaults are returned and writes are dropped.
	 */
	private SharedPreferences SP;
	/**
	 * Reassigned by each persisted setter just before its write, so it holds only the most recent
	 * editor.
	 */
	private SharedPreferences.Editor editor;
	private boolean mCultureEnable = false;
	private boolean mWongnaiEnable = false;
	private boolean mWikiEnable = false;
	/**
	 * Junction and CCTV start enabled while the other feature flags start disabled; these values
	 * are also the defaults returned for missing preference keys.
	 */
	private boolean mJunctionEnable = true;
	private boolean mCCTVEnable = true;
	private boolean mEstateEnable = false;
	private boolean mGasolineE85Enable = false;
	private boolean mGasolineLPGEnable = false;
	private boolean mGasolineNGVEnable = false;
	private boolean mParkingEnable = false;
	private boolean mEventEnable = false;
	private boolean mTwitterLogin = false;
	private String mTwitterOauthToken = null;
	private String mTwitterOauthSecret = null;
	private String mTwitterUsername = null;
	private String mTwitterFollower = "js100radio";
	private boolean mPrefTrafficRefresh = true;
	private boolean mPrefFirstOpen;
	private boolean mPrefDisablePopupTutorial;
	private boolean mPrefDisablePopupTrafficRefresh;
	private String mTaxiIDRequest = null;
	private String mTelephoneRequest = null;
	
	// Location
	private List<Address> foundAddress = null;

	// Method
	public static TSUtility getInstance() {
		// Creates the instance on first use; the constructor sets only field defaults, so the
		// context and preferences still have to be supplied afterwards.
		if (m_TSUtility == null)
			m_TSUtility = new TSUtility();
		return m_TSUtility;
	}

	public Context getAppContext() {
		return this.m_AppContext;
	}

	public void setAppContext(Context _appContext) {
		this.m_AppContext = _appContext;
	}

	public int getDisplayDensity() {
		return mDensityDpi;
	}

	/**
	 * Copies densityDpi from the Activity's default display (for example 240 on a high-density
	 * screen), so later getDisplayDensity calls report it instead of the medium default.
	 */
	public void initDeviceScreen(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mDensityDpi = metrics.densityDpi;
	}

	public String getLanguage() {
		return this.mLang;
	}

	public void setLanguage(String lang) {
		this.mLang = lang;
	}

	public String getTokenId() {
		// When no id is cached, or the cached one is empty, asks the registrar again; until
		// registration finishes this can still be empty, and the next call retries.
		if (mTokenId == null || mTokenId.equals("")) {
			mTokenId = GCMRegistrar.getRegistrationId(m_AppContext);
		}
		return mTokenId;
	}

	public void setTokenId() {
		// These checks run before registering and throw when the device or manifest lacks GCM
		// support, so nothing is registered in that case.
		GCMRegistrar.checkDevice(m_AppContext);
		GCMRegistrar.checkManifest(m_AppContext);

		final String GCM_SERVER_PROJECT_ID = "YOUR_GCM_SENDER_ID"; // Project number

		String pTokenId = GCMRegistrar.getRegistrationId(m_AppContext);

		// The registrar reports "not registered" as an empty string; registration then completes
		// asynchronously, so the empty value is cached and a later getTokenId call picks up the
		// real id.
		if (pTokenId.equals("")) {
			GCMRegistrar.register(m_AppContext, GCM_SERVER_PROJECT_ID);
		}
		mTokenId = pTokenId;
	}

	public void setPreference(){
		// Reads m_AppContext, so it has to be called after setAppContext; all the persisted
		// getters and setters below depend on it.
		SP = PreferenceManager.getDefaultSharedPreferences(m_AppContext);
	}
	
	public int getIDStatus() {
		return mStatus;
	}

	public void setIDStatus(int pStatus) {
		this.mStatus = pStatus;
	}

	public String getCurrentPackage() {
		return mCurrentPackage;
	}

	public void setCurrentPackage(String pCurrentPackage) {
		mCurrentPackage = pCurrentPackage;
	}

	public String getExpireDate() {
		return mExpireDate;
	}

	public void setExpireDate(String pExpireDate) {
		mExpireDate = pExpireDate;
	}
	
	public String getConfirmDetail() {
		return mConfirmDetail;
	}

	public void setConfirmDetail(String pConfirm) {
		mConfirmDetail = pConfirm;
	}
	
	public boolean getConfirmStatus() {
		return mConfirmStatus;
	}

	public void setConfirmStatus(boolean pConfirmStatus) {
		mConfirmStatus = pConfirmStatus;
	}
	
	public boolean getPurchaseStatus() {
		return mPurchaseStatus;
	}

	public void setPurchaseStatus(boolean pPurchaseStatus) {
		mPurchaseStatus = pPurchaseStatus;
	}
	
	public boolean getCultureEnable() {
		// A stored value wins, and the field only supplies the default for a missing key or the
		// answer when preferences are not loaded; the other feature-flag getters follow the same
		// pattern with their own keys.
		if(SP!=null)return SP.getBoolean("TSQ_CULTURE_ENABLE", mCultureEnable);
		else return mCultureEnable;
	}

	public void setCultureEnable(boolean pCultureEnable) {
		if(SP!=null){
			// commit writes synchronously, so the flag is stored when the setter returns, and the
			// field is updated only together with that write.
			editor = SP.edit();
			editor.putBoolean("TSQ_CULTURE_ENABLE", pCultureEnable);
			editor.commit();
			mCultureEnable = pCultureEnable;
		}
	}
	
	public boolean getWongnaiEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_WONGNAI_ENABLE", mWongnaiEnable);
		else return mWongnaiEnable;
	}

	public void setWongnaiEnable(boolean pWongnaiEnable) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_WONGNAI_ENABLE", pWongnaiEnable);
			editor.commit();
			mWongnaiEnable = pWongnaiEnable;
		}
	}
	
	public boolean getWikiEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_WIKI_ENABLE", mWikiEnable);
		else return mWikiEnable;
	}

	public void setWikiEnable(boolean pWikiEnable) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_WIKI_ENABLE", pWikiEnable);
			editor.commit();
			mWikiEnable = pWikiEnable;
		}
	}
	
	public boolean getJunctionEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_JUNCTION_ENABLE", mJunctionEnable);
		else return mJunctionEnable;
	}

	public void setJunctionEnable(boolean pJunctionEnable) {
		if(SP!=null) {
			editor = SP.edit();
			editor.putBoolean("TSQ_JUNCTION_ENABLE", pJunctionEnable);
			editor.commit();
			mJunctionEnable = pJunctionEnable;
		}
	}
	
	public boolean getCCTVEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_CCTV_ENABLE", mCCTVEnable);
		else return mCCTVEnable;
	}

	public void setCCTVEnable(boolean pCCTVEnable) {
		if(SP!=null) {
			editor = SP.edit();
			editor.putBoolean("TSQ_CCTV_ENABLE", pCCTVEnable);
			editor.commit();
			mCCTVEnable = pCCTVEnable;
		}
	}
	
	public boolean getEstateEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_ESTATE_ENABLE", mEstateEnable);
		else return mEstateEnable;
	}

	public void setEstateEnable(boolean pEstateEnable) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_ESTATE_ENABLE", pEstateEnable);
			editor.commit();
			mEstateEnable = pEstateEnable;
		}
	}
	
	public boolean getGasolineE85Enable() {
		if(SP!=null)return SP.getBoolean("TSQ_GASOLINE_E85_ENABLE", mGasolineE85Enable);
		else return mGasolineE85Enable;
	}

	public void setGasolineE85Enable(boolean pGasolineE85Enable) {
		if(SP!=null) {
			editor = SP.edit();
			editor.putBoolean("TSQ_GASOLINE_E85_ENABLE", pGasolineE85Enable);
			editor.commit();
			mGasolineE85Enable = pGasolineE85Enable;
		}
	}
	
	public boolean getGasolineLPGEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_GASOLINE_LPG_ENABLE", mGasolineLPGEnable);
		else return mGasolineLPGEnable;
	}

	public void setGasolineLPGEnable(boolean pGasolineLPGEnable) {
		if(SP!=null) {
			editor = SP.edit();
			editor.putBoolean("TSQ_GASOLINE_LPG_ENABLE", pGasolineLPGEnable);
			editor.commit();
			mGasolineLPGEnable = pGasolineLPGEnable;
		}
	}
	
	public boolean getGasolineNGVEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_GASOLINE_NGV_ENABLE", mGasolineNGVEnable);
		else return mGasolineNGVEnable;
	}

	public void setGasolineNGVEnable(boolean pGasolineNGVEnable) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_GASOLINE_NGV_ENABLE", pGasolineNGVEnable);
			editor.commit();
			mGasolineNGVEnable = pGasolineNGVEnable;
		}
	}
	
	public boolean getParkingEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_PARKING_ENABLE", mParkingEnable);
		else return mParkingEnable;
	}

	public void setParkingEnable(boolean pParkingEnable) {
		if(SP!=null) {
			editor = SP.edit();
			editor.putBoolean("TSQ_PARKING_ENABLE", pParkingEnable);
			editor.commit();
			mParkingEnable = pParkingEnable;
		}
	}
	
	public boolean getEventEnable() {
		if(SP!=null)return SP.getBoolean("TSQ_EVENT_ENABLE", mEventEnable);
		else return mEventEnable;
	}

	public void setEventEnable(boolean pEventEnable) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_EVENT_ENABLE", pEventEnable);
			editor.commit();
			mEventEnable = pEventEnable;
		}
	}
	
	public boolean isTwitterLogin() {
		// Unlike the feature getters, a missing key here reads as the literal false rather than
		// the field's value.
		if(SP!=null)return SP.getBoolean("TSQ_TWITTER_IS_LOGIN", false);
		else return mTwitterLogin;
	}

	public void setTwitterLogin(boolean pTwitterLogin) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_TWITTER_IS_LOGIN", pTwitterLogin);
			editor.commit();
			mTwitterLogin = pTwitterLogin;
		}
	}
	
	/**
	 * Removes the stored token, secret, login flag and username but keeps the follower name; the
	 * in-memory fields keep their old values, which matter only while preferences are not loaded.
	 */
	public void setTwitterLogout() {
		if(SP!=null){
			editor = SP.edit();
			editor.remove("TSQ_TWITTER_OAUTH_TOKEN");
			editor.remove("TSQ_TWITTER_OAUTH_TOKEN_SECRET");
			editor.remove("TSQ_TWITTER_IS_LOGIN");
			editor.remove("TSQ_TWITTER_USERNAME");
			editor.commit();
		}
	}
	
	public void setTwitterOauthToken(String pTwitterOauthToken) {
		if(SP!=null){
			editor = SP.edit();
			editor.putString("TSQ_TWITTER_OAUTH_TOKEN", pTwitterOauthToken);
			editor.commit();
			mTwitterOauthToken = pTwitterOauthToken;
		}
	}
	
	public String getTwitterOauthToken() {
		// Returns null when the key is missing and no token was set in memory, for example after
		// setTwitterLogout.
		if(SP!=null)return SP.getString("TSQ_TWITTER_OAUTH_TOKEN", mTwitterOauthToken);
		else return mTwitterOauthToken;
	}
	
	public void setTwitterOauthSecret(String pTwitterOauthSecret) {
		if(SP!=null){
			editor = SP.edit();
			editor.putString("TSQ_TWITTER_OAUTH_TOKEN_SECRET", pTwitterOauthSecret);
			editor.commit();
			mTwitterOauthSecret = pTwitterOauthSecret;
		}
	}
	
	public String getTwitterOauthSecret() {
		if(SP!=null)return SP.getString("TSQ_TWITTER_OAUTH_TOKEN_SECRET", mTwitterOauthSecret);
		else return mTwitterOauthSecret;
	}
	
	public String getTwitterUsername() {
		if(SP!=null)return SP.getString("TSQ_TWITTER_USERNAME", mTwitterUsername);
		else return mTwitterUsername;
	}
	
	public void setTwitterUsername(String pTwitterUsername) {
		if(SP!=null){
			editor = SP.edit();
			editor.putString("TSQ_TWITTER_USERNAME", pTwitterUsername);
			editor.commit();
			mTwitterUsername = pTwitterUsername;
		}
	}
	
	public String getTwitterFollower() {
		// With no stored follower name, the preset default in mTwitterFollower is returned.
		if(SP!=null)return SP.getString("TSQ_TWITTER_FOLLOWER", mTwitterFollower);
		else return mTwitterFollower;
	}
	
	public void setTwitterFollower(String pTwitterFollower) {
		if(SP!=null){
			editor = SP.edit();
			editor.putString("TSQ_TWITTER_FOLLOWER", pTwitterFollower);
			editor.commit();
			mTwitterFollower = pTwitterFollower;
		}
	}
	
	/**
	 * The SMS request and new-message flags are held only in memory, so each starts false in a new
	 * process.
	 */
	public boolean getSMSRequest() {
		return mSMSRequest;
	}

	public void setSMSRequest(boolean pItem) {
		mSMSRequest = pItem;
	}
	
	public boolean getNewMessage() {
		return mNewMessage;
	}

	public void setNewMessage(boolean pNewMessage) {
		mNewMessage = pNewMessage;
	}
	
	public void setTrafficRefreshMode(boolean pTrafficRefresh){
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_TRAFFIC_REFRESH", pTrafficRefresh);
			editor.commit();
			mPrefTrafficRefresh = pTrafficRefresh;
		}
	}
	
	public boolean getTrafficRefreshMode() {
		// A missing key reads as true, matching mPrefTrafficRefresh's initial value.
		if(SP!=null)return SP.getBoolean("TSQ_TRAFFIC_REFRESH", true);
		else return mPrefTrafficRefresh;
	}

	/**
	 * Stores under TSQ_DISABLE_TUTORIAL, and getDisablePopupTutorial reads that same key with a
	 * default of false.
	 */
	public void setDisablePopupTutorial(boolean pPopupTrafficRefresh){
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_DISABLE_TUTORIAL", pPopupTrafficRefresh);
			editor.commit();
			mPrefDisablePopupTutorial = pPopupTrafficRefresh;
		}
	}
	
	public boolean getDisablePopupTutorial() {
		if(SP!=null)return SP.getBoolean("TSQ_DISABLE_TUTORIAL", false);
		else return mPrefDisablePopupTutorial;
	}
	
	public void setDisablePopupTrafficRefresh(boolean pPopupTrafficRefresh){
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_POPUP_TRAFFIC_REFRESH", pPopupTrafficRefresh);
			editor.commit();
			mPrefDisablePopupTrafficRefresh = pPopupTrafficRefresh;
		}
	}
	
	public boolean getDisablePopupTrafficRefresh() {
		if(SP!=null)return SP.getBoolean("TSQ_POPUP_TRAFFIC_REFRESH", false);
		else return mPrefDisablePopupTrafficRefresh;
	}
	
	public void setFirstOpen(boolean pFirstOpen) {
		if(SP!=null){
			editor = SP.edit();
			editor.putBoolean("TSQ_FIRST_OPEN", pFirstOpen);
			editor.commit();
			mPrefFirstOpen = pFirstOpen;
		}
	}
	
	public boolean getFirstOpen() {
		// A missing key reads as true, so a fresh install counts as a first open until false is
		// stored; with preferences not loaded, the field's default false is returned instead.
		if(SP!=null)return SP.getBoolean("TSQ_FIRST_OPEN", true);
		else return mPrefFirstOpen;
	}
	
	public String getTaxiIDRequest() {
		return mTaxiIDRequest;
	}
	
	public void setTaxiIDRequest(String pTaxiIDRequest) {
		mTaxiIDRequest = pTaxiIDRequest;
	}
	
	public String getTelephoneRequest() {
		return mTelephoneRequest;
	}
	
	public void setTelephoneRequest(String pTelephoneRequest) {
		mTelephoneRequest = pTelephoneRequest;
	}
	
	public List<Address> getSearchLocation(String destinationAddress) {
		// Geocodes through osmdroid's Nominatim geocoder using the application context; the lookup
		// is a network request made on the calling thread.
		GeocoderNominatim geocoder = new GeocoderNominatim(m_AppContext.getApplicationContext());
		try {
			// Asks for at most 10 matches, and the result is also kept in foundAddress.
			foundAddress = geocoder.getFromLocationName(
					destinationAddress, 10);
			
		} catch (Exception e) {
			// On failure null is returned, never the list of an earlier search.
			e.printStackTrace();
			foundAddress = null;
		}
		
		return foundAddress;
	}

	// Other Method
	public long calculateTimeRemaining(String expDate) {
		// Stays 0 for a null date or a parse failure, so callers cannot tell bad input apart from
		// an expiry that has already passed.
		long remainEpoch = 0;
		
		if(expDate!=null){
			try {
				// Formatted timestamp
				long expireEpoch = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(expDate).getTime() / 1000;
				long todayEpoch = System.currentTimeMillis() / 1000;
				
				remainEpoch = expireEpoch - todayEpoch;
				// Clamped so that past dates give 0: an expiry 100 seconds from now returns 100,
				// one an hour ago returns 0.
				if(remainEpoch<0)remainEpoch = 0;
	
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}

		return remainEpoch;
	}

	public boolean checkInternetConnection() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) m_AppContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

		// Counts a network that is still connecting as connected; having no active network returns
		// false.
		if (mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting()) {
			return true;
		} else
			return false;

	}
	
	public void deleteFiles(String path) {
        File file = new File(path);
        if (file.exists()) {
            // Runs rm -r as a separate process and waits for it, so the path is gone when this
            // method returns. An IOException is dropped silently.
            String[] deleteCmd = { "rm", "-r", path };
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd).waitFor();
            } catch (IOException e) { } catch (InterruptedException e) { }
        }
    }
	
	public void emailIntent (Activity actvitiy){
		// Builds a plain-text ACTION_SEND to the support address from resources and shows it
		// through a chooser, so the user picks the mail app.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		final String[] recipients = { 
				actvitiy.getString(R.string.tsquare_email), 
				""};

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		// The subject of the email
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				actvitiy.getResources().getString(R.string.tsquare_email_contact_subject));
		// The leading blank lines leave room for the user's message above a device report; the
		// IMEI and IMSI lookups rely on the app holding phone-state permission.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"\n\n\nIMEI: "+getInstance().getDeviceID() +
				"\nIMSI: "+getInstance().getIMSI() +
				"\nLocation: "+getInstance().getLocation() +
				"\nBrand: "+android.os.Build.BRAND +
				"\nModel: "+android.os.Build.MODEL +
				"\nOS: Android" +
				"\nApp version: "+ getInstance().getPackageInfo().versionName+
				"\nSDK version: "+android.os.Build.VERSION.SDK_INT);

		emailIntent.setType("text/plain");
		actvitiy.startActivity(Intent.createChooser(emailIntent,
				actvitiy.getResources().getString(R.string.email_sending_chooser_title)));
	}
	
	public String getContactName(String pTelephone) {
		String name = "";
		// Queries every phone row with no selection, so the match below is a linear scan in Java.
		Cursor phones = m_AppContext.getContentResolver().query (ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext()) {
			String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			// Numbers are compared as exact strings, so the same number written with spaces or a
			// country prefix does not match, and an empty name is returned.
			if (phoneNumber.equals(pTelephone)) {
				name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				break;
			}
		}
		phones.close();
		return name;
	}

	public String getDeviceID(){
		TelephonyManager mTeleManager =(TelephonyManager)m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTeleManager.getDeviceId();
	}

	public String getLocation(){
		LocationManager lm = (LocationManager) m_AppContext.getSystemService(Context.LOCATION_SERVICE);
		String pLocation = "";

		// Reads only cached fixes and never requests a new one; GPS is preferred over network, and
		// the result is text like "1.5, 2.5".
		Location locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// When neither provider has a cached fix, the result is a fixed message string rather than
		// coordinates, so callers cannot parse it as numbers.
		if(locationGPS!=null){
			pLocation = locationGPS.getLatitude() + ", " + locationGPS.getLongitude();
		}else if(locationNetwork!=null){
			pLocation = locationNetwork.getLatitude() + ", " + locationNetwork.getLongitude();
		} else
			pLocation = "Cannot detect user's location";

		return pLocation;
	}

	public String getSimSerial(){
		TelephonyManager mTeleManager =(TelephonyManager)m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTeleManager.getSimSerialNumber();
	}

	public String getIMSI(){
		TelephonyManager mTeleManager =(TelephonyManager)m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);
		return mTeleManager.getSubscriberId();
	}

	public boolean isGPSEnable(Activity activity){
		LocationManager lmGPS = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		return lmGPS.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isRunning(){
		final Context context = m_AppContext;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for up to Integer.MAX_VALUE tasks, and the loop stops at the first task whose base
		// activity belongs to this package.
		List<ActivityManager.RunningTaskInfo> services = activityManager.getRunningTasks(Integer.MAX_VALUE);
		boolean isAppRunning = false;

		for (ActivityManager.RunningTaskInfo info: services) {
			if (context.getPackageName().equalsIgnoreCase(info.baseActivity.getPackageName())){
				isAppRunning = true;
				break;
			}
		}//for
		return isAppRunning;
	}

	public boolean isSimAvailable(){
		TelephonyManager tm = (TelephonyManager)m_AppContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Only an absent SIM counts as unavailable; locked, unknown and other states all return
		// true.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
			return false;
		else
			return true;
	}

	public boolean isTablet() {
		// Masks screenLayout down to its size bits; the size constants rise with screen size, so
		// >= LARGE counts both large and xlarge screens as tablets.
		return (m_AppContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public PackageInfo getPackageInfo(){
		PackageInfo pi = null;
		try {
			// GET_ACTIVITIES also fills in the activity list; if the package name lookup fails,
			// the trace is printed and null is returned.
			pi = m_AppContext.getPackageManager().getPackageInfo(m_AppContext.getPackageName(), PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return pi;
	}

	public void setForceScreenOn (Activity activity, Boolean flag){
		// flag is a boxed Boolean, so passing null throws a NullPointerException when it is
		// unboxed here.
		if (flag) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		else
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public void updateLocale(String locale, Activity activity){
		Locale myLocale = new Locale(locale);
		Resources res = activity.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Only the language is set from the string, for example "th", with no country part.
		conf.locale = myLocale;
		// Updates the Activity's Resources in place; text already on screen is not reloaded by
		// this call.
		res.updateConfiguration(conf, dm);
	}

	public boolean validateDeviceBrand(String brand){
		// brand goes into the regex unescaped, so '.' or '+' act as regex syntax; the match is a
		// case-insensitive substring test, so "abc" matches a BRAND of "XABCY".
		return Build.BRAND.matches("(?i:.*"+brand+".*)");
	}

	public boolean validateDeviceID(){
		String pDeviceID = getDeviceID();

		// Rejects null, three spellings of "null", ids shorter than 15 characters, and fifteen
		// zeros; for example, a 14-character id fails at the length test.
		if(pDeviceID!=null&&!pDeviceID.equals("NULL")
				&&!pDeviceID.equals("Null")
				&&!pDeviceID.equals("null")
				&&pDeviceID.length()>=15
				&&!pDeviceID.equals("000000000000000")) 
			return true;
		else
			return false;
	}
}
