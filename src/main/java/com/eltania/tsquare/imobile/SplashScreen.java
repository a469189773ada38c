/*
 * Runs the launch sequence that ends on the map screen. onCreate prepares the shared utility. If
 * the device ID is valid, checkToInstallMap makes sure both map files exist on external storage,
 * copying any missing one from assets in a background task with a progress dialog; a finished Thai
 * copy leads into the English one. Once both files exist and a connection is available,
 * checkNeedShowEula shows the agreement on first use. mainProcess then runs IdentifyAsync against
 * the server, and Next opens Map with the returned status and expiry date. Failure branches end in
 * alerts that finish the activity when closed.
 */
package com.eltania.tsquare.imobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.map.Map;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class SplashScreen extends Activity
{	
	/**
	 * Server identification task, kept so onDestroy can cancel it while it is still running.
	 */
	private IdentifyAsync mIdentify ;
	/**
	 * Written by IdentifyAsync on its background thread, then read in onPostExecute and Next on
	 * the UI thread.
	 */
	private String mExpireDate, mCurrentPackage ; 
	private String mDeviceID, mEulaKey ;
	private SharedPreferences mPreferences ;
	private Boolean isShownOnce ;
	public PackageInfo mVersionInfo ;
	private String mMapInstallPref ;
	/**
	 * Prefix of the per-version preference key that records whether this build's maps were
	 * refreshed.
	 */
	private final String MAP_PREF_CONSTANT = "TSQ_MAP" ;
	private installMapThaiTask mInstallMapThaiFile;
	private installMapEngTask mInstallMapEngFile ;
	private final int TUTORIAL_REQUEST_CODE = 1;
	/**
	 * Both stay 0 until IdentifyAsync parses the server reply; only mPermit equal to 1 lets the
	 * launch continue.
	 */
	private int mPermit = 0, mStatus = 0 ;
	/**
	 * Each install method creates this before starting its task, because the task's onPreExecute
	 * shows it and onProgressUpdate fills it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splash);
        
        // The utility singleton gets the application context before the other setup calls made on
        // that same instance.
        TSUtility.getInstance().setAppContext(getApplicationContext());
    	TSUtility.getInstance().setPreference() ;
    	TSUtility.getInstance().setTokenId();
    	TSUtility.getInstance().initDeviceScreen(SplashScreen.this) ;
    	
		// Clears the image cache folder on external storage at every launch.
		TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/imgcache") ;
    	
        // Fixes the orientation the activity started in, so a rotation cannot recreate it while
        // the dialogs and tasks below run; the EULA dismiss listener releases the lock.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		
        }
        else
        {
    		
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     	}
        
        // A failed device ID check stops the sequence here: the IMEI dialog only offers ways to
        // close the app.
        if(TSUtility.getInstance().validateDeviceID())
    	{
        	checkToInstallMap();
    	}
    	else
    	{
    		dialogImeiProblem();
    	}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling stops onPostExecute from running, so no dialog, map copy or Map launch is
		// attempted after this activity is destroyed.
		if(mIdentify != null)
		{
			if(mIdentify.getStatus() != Status.FINISHED)
			{
				mIdentify.cancel(true) ;		
			}
				
		}
		// The install tasks are cancelled whatever their state; cancelling a task that has already
		// finished has no effect.
		if(mInstallMapThaiFile != null)
			mInstallMapThaiFile.cancel(true) ;
		if(mInstallMapEngFile != null)
			mInstallMapEngFile.cancel(true) ;
	}
	
	/**
	 * Shown when no connection is available. OK closes this activity and opens the system wireless
	 * settings, and closing the dialog any other way also finishes the activity, so the user has
	 * to relaunch after enabling a network.
	 */
	public void dialogInternetIndicator()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this) ;
		AlertDialog mAlertDialog = mBuilder.create() ;
		
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert) ;
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title)) ;
		mAlertDialog.setMessage(getResources().getString(R.string.network_disable_warning)) ;
		
		mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.ok_button_text),
				new DialogInterface.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
						// finish only schedules the close, so the settings screen still starts
						// after it.
						finish() ;
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
			
		});
		
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            finish() ;
	        }
	    });
		
		mAlertDialog.show() ;
	}
	
	/**
	 * Shown from onCreate when device ID validation fails. Each button and any dismissal end the
	 * activity; the negative button first opens an email intent through the utility.
	 */
	public void dialogImeiProblem()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this) ;
		AlertDialog mAlertDialog = mBuilder.create() ;
		
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert) ;
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title)) ;
		
		mAlertDialog.setMessage(getResources().getString(R.string.splash_imei_problem)) ;
		
		mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.splash_exitapp) , 
				new DialogInterface.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}
			
		});
		
		mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.splash_contactus),
				new DialogInterface.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
						TSUtility.getInstance().emailIntent(SplashScreen.this);
					}
			
		});
		
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            finish() ;
	        }
	    });
		
		mAlertDialog.show() ;
	}
	
	/**
	 * Shown when the server answers but mPermit is not 1. Its three buttons exit, open an email
	 * intent, or open the other traffic app, and each one finishes this activity first.
	 */
	public void dialogBrandProblem()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this) ;
		AlertDialog mAlertDialog = mBuilder.create() ;
		
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert) ;
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title)) ;
		
		mAlertDialog.setMessage(getResources().getString(R.string.splash_brand_problem)) ;
		
		mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.splash_exitapp) , 
				new Dialog.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
					}
			
		});
		
		mAlertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.splash_contactus), 
				new DialogInterface.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
						TSUtility.getInstance().emailIntent(SplashScreen.this);
					}
			
		});
		
		mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.splash_download_tsquare), 
				new DialogInterface.OnClickListener()
				{
			
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish() ;
						try
						{
							// If that package is not installed, the launch intent is null, and the
							// catch opens its store listing instead.
							Intent intent = getPackageManager()
							.getLaunchIntentForPackage("com.eltania.tsquare.traffic.thai");
							startActivity(intent);
						} catch (NullPointerException e)
						{

							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=com.eltania.tsquare.traffic.thai")));

						}
					}
			
		});
		
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            finish() ;
	        }
	    });
		
		mAlertDialog.show() ;
	}
	
	/**
	 * Shown when identification throws, which covers network errors and malformed replies. Try
	 * again finishes this activity and starts a fresh SplashScreen, so the whole sequence, map
	 * check included, runs again.
	 */
	public void dialogInternetConnection()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this) ;
		AlertDialog mAlertDialog = mBuilder.create();
		
		mAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mAlertDialog.setTitle(getResources().getString(R.string.infodialog_title));
		mAlertDialog.setMessage(getResources().getString(R.string.network_problem_warning));
		
		mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.splash_tryagain_text),
				new Dialog.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						
						finish() ;
						
					    Intent mIntent = new Intent(getApplicationContext(), com.eltania.tsquare.imobile.SplashScreen.class) ;
					    startActivity(mIntent) ;	
					}

		});
		
		mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.exit_button_text),
				new Dialog.OnClickListener()
				{
		
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
			
						// Cancelling also fires the dismiss listener, which calls finish again.
						dialog.cancel() ;
						finish() ;
					}
		
		});
		
		// Whether the dialog closes by a button or the back key, the activity ends.
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            finish() ;
	        }
	    });
		
		mAlertDialog.show();
	}
	
	/**
	 * Checks connectivity again just before the server call. The identification task's
	 * onPostExecute then chooses the next screen.
	 */
	private void mainProcess()
	{
		if (TSUtility.getInstance().checkInternetConnection())
		{	
			mIdentify = new IdentifyAsync() ;
			mIdentify.execute() ;			
		}
		else
		{
			dialogInternetIndicator() ;
		}
	}
	
	/**
	 * Sends the telephony identifiers to the server and stores the four fields of the reply. Any
	 * exception, including a short reply array or a non-numeric permit or status, returns false
	 * instead of crashing.
	 */
	private class IdentifyAsync extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... urls)
		{
			Boolean success;
			try
			{
				
				TelephonyManager mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				
				// The reply is positional: [0] permit flag, [1] status, [2] expiry date, [3]
				// current package. None is checked, so the array needs at least four entries.
				String[] mResult = TSquareAPI.getInstance().getIdentification(mTeleManager.getDeviceId(), mTeleManager.getLine1Number(), 
						mTeleManager.getSimSerialNumber());
				
				mPermit = Integer.parseInt(mResult[0]);
				mStatus = Integer.parseInt(mResult[1]) ;
				mExpireDate = mResult[2] ;
				mCurrentPackage = mResult[3] ;
				
				// Status and package reach the utility on the background thread, before
				// onPostExecute runs.
				TSUtility.getInstance().setIDStatus(mStatus) ;
				TSUtility.getInstance().setCurrentPackage(mCurrentPackage) ;
				
				success = true ;
				
			} catch (Exception mException)
			{
				mException.printStackTrace() ;
				success = false ;
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			
			// Example: a reply whose permit is "1" leads to Next; permit "0" shows the brand
			// dialog; a thrown exception shows the connection dialog.
			if(result)
			{
				if(mPermit == 1)
				{
					Next();
				}
				else
				{
					dialogBrandProblem();
				}
			}
			else
			{
				dialogInternetConnection() ;
			}
			
		}

	}
	
	/**
	 * Opens the map screen with Status and ExpireDate extras and also stores the expiry in the
	 * utility. Calling finish afterwards leaves no splash screen for back to return to.
	 */
	private void Next()
	{	
		Intent mIntent = new Intent(getApplicationContext(), com.eltania.tsquare.imobile.map.Map.class);
		
		mIntent.putExtra("Status", mStatus);
		mIntent.putExtra("ExpireDate", mExpireDate);
		
		TSUtility.getInstance().setExpireDate(mExpireDate) ;


		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK ) ;
		
		startActivity(mIntent);
		finish();
	}
	
	/**
	 * Shows the agreement dialog unless the preference stored under mEulaKey is already true, in
	 * which case it goes straight to mainProcess. A new key value has no stored flag, so changing
	 * mEulaKey makes every user see the dialog again.
	 */
	private void checkNeedShowEula()
	{
		 mVersionInfo = TSUtility.getInstance().getPackageInfo() ;
		 mDeviceID = TSUtility.getInstance().getDeviceID() ;
		 mEulaKey = "1.0" ;
		 mPreferences = PreferenceManager.getDefaultSharedPreferences(this) ;
	    
		 isShownOnce = mPreferences.getBoolean(mEulaKey, false) ;
		
		 if(!isShownOnce)
		 {
			
			// The dialog and its inflated layout both use the AboutDialog theme.
			AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog)).create();
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle(getResources().getString(R.string.infodialog_title));
			
			SpannableString stMyWeb = new SpannableString(getResources().getString(R.string.eula_description));
			// Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text
			// into links; they only respond to taps because of the LinkMovementMethod set below.
			Linkify.addLinks(stMyWeb, Linkify.ALL); 
			
			View checkboxLayout = View.inflate(new ContextThemeWrapper(this, R.style.AboutDialog), 
					R.layout.custom_dialog, null);
			
			alert.setView(checkboxLayout);
	
			TextView tv = (TextView) checkboxLayout.findViewById(R.id.custom_message) ;
			tv.setText(stMyWeb);
			tv.setTextSize(15) ;
	
			tv.setTextColor(Color.WHITE);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			
			// The positive button carries the decline label and the negative button the accept
			// label; keep this pairing when moving or restyling them.
			alert.setButton(AlertDialog.BUTTON_POSITIVE, 
					getResources().getString(R.string.eula_decline),
					new DialogInterface.OnClickListener()
					{
	
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// Records the refusal with the server as "0" along with the app's
							// version name, then closes.
							TSquareAPI.getInstance().setAgreement(mDeviceID, "0", mVersionInfo.versionName) ;
							finish(); 
						}
	 
			    }) ;
			
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.eula_accept),
					new DialogInterface.OnClickListener()
					{
	
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							// Records acceptance as "1", then saves the shown flag, the default
							// language flags and a traffic refresh flag in a single commit.
							TSquareAPI.getInstance().setAgreement(mDeviceID, "1", mVersionInfo.versionName);
							Editor editor = mPreferences.edit() ;
							editor.putBoolean(mEulaKey, true) ;
							
							// The language follows the device locale: "th" selects Thai, "ja"
							// Japanese, and anything else English, so exactly one of the three
							// flags is true.
							if(Locale.getDefault().getLanguage().equals("th"))
							{
								editor.putBoolean("language_thai", true);
								editor.putBoolean("language_english", false);
								editor.putBoolean("language_japan", false);
							}
							else if(Locale.getDefault().getLanguage().equals("ja"))
							{
								editor.putBoolean("language_thai", false);
								editor.putBoolean("language_english", false);
								editor.putBoolean("language_japan", true);
							}
							else
							{
								editor.putBoolean("language_thai", false);
								editor.putBoolean("language_english", true);
								editor.putBoolean("language_japan", false);
							}
							
							editor.putBoolean("TSQ_TRAFFIC_REFRESH", true) ;
							
							// commit writes synchronously, so the flag is already stored when the
							// dismiss listener reads it back.
							editor.commit();
							mainProcess();
					}
				}) ;			
		
		
				// Runs after either button and after a back press. It reads the flag again, so
				// only an accepted agreement lets the activity stay alive and continue into
				// mainProcess.
				alert.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
			        @Override
			        public void onDismiss(DialogInterface dialog)
			        {
			            isShownOnce = mPreferences.getBoolean(mEulaKey, false);
			            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			            if(!isShownOnce)
			            {
			            	finish();
			            }
			        }
			    });
				
				alert.show();	
		 }
		 else
		 {
			mainProcess();
		 }	
				
				
	}
	
	/**
	 * Entry point after device validation. It refreshes the maps once per app version, then
	 * installs whichever file is missing, Thai before English. Only when both exist does it check
	 * connectivity and go on to the agreement.
	 */
	private void checkToInstallMap()
	{
		
		 mVersionInfo = TSUtility.getInstance().getPackageInfo();
		 // Example: versionCode 12 gives the key "TSQ_MAP12", so every new version finds the key
		 // unset.
		 mMapInstallPref = MAP_PREF_CONSTANT + mVersionInfo.versionCode ;
		 mPreferences = PreferenceManager.getDefaultSharedPreferences(this) ;
		 
		 boolean isNewVersion = mPreferences.getBoolean(mMapInstallPref, false);
		 
		 // On the first launch of a version, both map files are deleted so they are copied again
		 // from this build's assets. The flag is saved before any copy, so a later retry happens
		 // only because the file is still missing.
		 if(!isNewVersion)
		 {
			 TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/tsthaimap_th.map") ;
			 TSUtility.getInstance().deleteFiles(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/tsthaimap_en.map") ;
			 Editor editor = mPreferences.edit() ;
			 editor.putBoolean(mMapInstallPref, true);
			 
			 editor.commit() ;
		 }
		 
		 File mapFileThai = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/tsthaimap_th.map") ;
		 if(!mapFileThai.exists())
		 {
				 installMapFileThai();
		 }
		 else
		 {
			 File mapFileEng = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/tsthaimap_en.map") ;
			 if(!mapFileEng.exists())
			 {
				 	installMapFileEng();
				
			 }
			 else
			 {
				 // Both map files already exist, so no copy runs and the flow goes straight to the
				 // connectivity check.
				 if (TSUtility.getInstance().checkInternetConnection())
				 {
					 checkNeedShowEula();
				 }
				 else
				 {
					 dialogInternetIndicator() ;
				 }
			}
		 }
		
	}
	
	/**
	 * Shows pMessage in an alert with a single OK button. OK dismisses the dialog, which also
	 * triggers the dismiss listener, so both paths finish the activity.
	 */
	public void terminateAppWithReason(String pMessage)
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this) ;
		AlertDialog mTerminateDialog = mBuilder.create() ;
		
		mTerminateDialog.setIcon(android.R.drawable.ic_dialog_alert) ;
		mTerminateDialog.setTitle(getResources().getString(R.string.infodialog_title)) ;
		mTerminateDialog.setMessage(pMessage) ;
		
		mTerminateDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), 
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try {
							dialog.dismiss();
							finish() ;
						} catch (Error e) {
							e.printStackTrace() ;
						}
					}

		});
		
		mTerminateDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
	        @Override
	        public void onDismiss(DialogInterface dialog)
	        {
	            finish() ;
	        }
	    });
		
		mTerminateDialog.show() ;
		
		
	}
	
	/**
	 * Copies the Thai map from its four asset parts to external storage while reporting progress.
	 * On success it moves on to the English map or the connectivity check.
	 */
	private class installMapThaiTask extends AsyncTask<String, Integer, Boolean>
	{
		
		
		@Override 
	    protected Boolean doInBackground(String... filename)
	    {
			Boolean success;
			OutputStream out = null;
			InputStream in = null;
			try
			{	   
				AssetManager assetManager =  getAssets() ;
				File tsquareDirectory = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile");
				// mkdir just returns false when the folder already exists; if it truly cannot be
				// created, the stream below throws and the task reports failure.
				tsquareDirectory.mkdir() ;
				
				// The parts are appended in order 001 to 004 to a ".part" file, which takes the
				// map's name only once complete, so a failed or killed copy leaves no map file.
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0] + ".part") ;
				
				// the map is shipped in assets as four numbered parts (.001 to .004)
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				for(int i = 1; i <= 4; i++)
				{
					in = assetManager.open(filename[0] + "." + String.format("%03d", i)) ;
					while(true){
						// read returns -1 at the end of a part; otherwise only the readcount bytes
						// actually filled are written.
						int readcount = in.read(buffer);
						if(readcount == -1)
							break;
						out.write(buffer, 0, readcount);                   
					}
					
					// i * 100 is evaluated before the division, so progress goes 25, 50, 75, 100
					// with no rounding.
					publishProgress(i * 100/4);
					in.close();
				}
				
					out.flush() ;
				    out.close() ; 
				// The result of the copy is the result of the rename: if the rename fails, the map
				// is reported as not installed.
				success = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0] + ".part")
						.renameTo(new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0])) ;
			}
			catch (Exception e)
			{
				// After an error the .part file stays on disk. The next attempt opens it with
				// FileOutputStream, which truncates it before writing.
				success = false ;
				try {
					if(in != null) in.close() ;
					if(out != null) out.close() ;
				} catch (Exception e2) {
				}
			}
		
			return success;
			}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// mProgressDialog must already exist here, which installMapFileThai ensures by
			// creating it before execute.
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The Thai map is now in place; the English map is copied only if it is still missing.
			if(result)
			{
				mProgressDialog.dismiss();
				File mapFileEng = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/tsthaimap_en.map") ;
				 if(!mapFileEng.exists())
				 {  
					 installMapFileEng();
				 }
				 else
				 {
					 if (TSUtility.getInstance().checkInternetConnection())
					 {
						 checkNeedShowEula();
					 }
					 else
					 {
						 dialogInternetIndicator() ;
					 }
				}
			}
					
			else
			{
				// A failed copy ends the app through an alert instead of continuing without a map.
				terminateAppWithReason(getResources().getString(R.string.splash_map_install_problem)); 
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}
		
	}
	
	/**
	 * Performs the same four-part copy for the English map. On success it goes straight to the
	 * connectivity check, since the Thai map is always handled first.
	 */
	private class installMapEngTask extends AsyncTask<String, Integer, Boolean>
	{
	
		@Override 
	    protected Boolean doInBackground(String... filename)
	    {
			Boolean success;
			OutputStream out = null;
			InputStream in = null;
			try
			{	   
							
				AssetManager assetManager =  getAssets() ;
				File tsquareDirectory = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile");
				tsquareDirectory.mkdir() ;
				
				out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0] + ".part") ;
				
				// the map is shipped in assets as four numbered parts (.001 to .004)
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				for(int i = 1; i <= 4; i++)
				{
					in = assetManager.open(filename[0] + "." + String.format("%03d", i)) ;
					while(true)
					{
						int readcount = in.read(buffer);
						if(readcount == -1)
							break;
						out.write(buffer, 0, readcount);                   
					}
					
					// Same 25-point steps as the Thai task.
					publishProgress(i * 100/4);
					in.close();
				}
				
					out.flush() ;
				    out.close() ; 
				success = new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0] + ".part")
						.renameTo(new File(Environment.getExternalStorageDirectory() + "/TSquare_IMobile/" + filename[0])) ;
			}
			catch (Exception e)
			{
				success = false ;
				try {
					if(in != null) in.close() ;
					if(out != null) out.close() ;
				} catch (Exception e2) {
				}
			}
		
			return success;
			}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result)
			{
				mProgressDialog.dismiss();
				// Both maps are present, so only connectivity decides between the agreement step
				// and the network warning.
				if (TSUtility.getInstance().checkInternetConnection())
				{
					 checkNeedShowEula();
				 }
				 else
				 {
					 dialogInternetIndicator() ;
				 }
			}
					
			else
			{
				terminateAppWithReason(getResources().getString(R.string.splash_map_install_problem)); 
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}
		
	}
	
	/**
	 * Starts the Thai map copy if external storage has room. The progress dialog is configured
	 * first, because the task shows and updates it.
	 */
	private void installMapFileThai()
	{
		 File extdir = Environment.getExternalStorageDirectory() ;
		 StatFs stats = new StatFs(extdir.getAbsolutePath());
		 
		 // Both factors are cast to long before multiplying, so large volumes do not overflow int.
		 // Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, or 3906 MB after
		 // division by 1048576.
		 long availableSpace = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize() ;
		 
		 // at least 4 MB free
		 if((availableSpace/1048576) < 4)
		 {
			 
			 terminateAppWithReason(getResources().getString(R.string.splash_no_space_left_for_map));
		 }
		 else
		 {
			 mProgressDialog = new ProgressDialog(SplashScreen.this) ;
			 mProgressDialog.setMessage(getResources().getString(R.string.splash_map_thai_installation));
			 mProgressDialog.setIndeterminate(false);
			 mProgressDialog.setMax(100);
			 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 // Any earlier Thai copy task is cancelled and dropped before a new one starts, so
			 // only one writes to the .part file.
			 if(mInstallMapThaiFile != null)
			 {
				 mInstallMapThaiFile.cancel(true) ;
				 mInstallMapThaiFile = null ;
				 
			 }
			 mInstallMapThaiFile = new installMapThaiTask() ;
			 mInstallMapThaiFile.execute("tsthaimap_th.map");
		 }
	}
	
	/**
	 * Starts the English map copy under the same 4 MB free-space rule and progress dialog setup as
	 * the Thai copy.
	 */
	private void installMapFileEng()
	{
		 File extdir = Environment.getExternalStorageDirectory() ;
		 StatFs stats = new StatFs(extdir.getAbsolutePath());
		 
		 long availableSpace = (long)stats.getAvailableBlocks() * (long)stats.getBlockSize() ;
		 
		 if((availableSpace/1048576) < 4)
		 {
			 terminateAppWithReason(getResources().getString(R.string.splash_no_space_left_for_map));
		 }
		 else
		 {
			 mProgressDialog = new ProgressDialog(this) ;
			 mProgressDialog.setMessage(getResources().getString(R.string.splash_map_eng_installation));
			 mProgressDialog.setIndeterminate(false);
			 mProgressDialog.setMax(100);
			 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			 if(mInstallMapEngFile != null)
			 {
				 mInstallMapEngFile.cancel(true) ;
				 mInstallMapEngFile = null ;
					 
			 }
			 mInstallMapEngFile = new installMapEngTask() ;
			 mInstallMapEngFile.execute("tsthaimap_en.map");
		 }
	}
	
	/**
	 * Any result for the tutorial request moves on to the map screen, whatever the resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == TUTORIAL_REQUEST_CODE)
		{		
			Next() ;		
		}	
	}
	
	/**
	 * An analytics session is opened when the activity becomes visible and closed in onStop.
	 */
	@Override
	protected void onStart()
	{
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
}
