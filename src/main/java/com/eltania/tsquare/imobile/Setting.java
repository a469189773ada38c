/*
 * Shows the app's settings screen from a preference layout and keeps the choices in step with the
 * shared TSUtility singleton. initPreference looks up and labels the preference widgets; it runs
 * in onCreate before any listener is attached and again in each onResume, so the Twitter summary
 * and follower field reflect the current login state. Click listeners keep the language and
 * map-mode checkboxes as one-of-three groups, restart the screen after a language change, open a
 * sign-in or sign-out confirmation built by DialogAciton, and force advertising back on for Free
 * or expired accounts. Tracking and Flurry sessions are opened and closed in paired lifecycle
 * callbacks.
 */
package com.eltania.tsquare.imobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.twitter.TweetOAuth;
import com.eltania.tsquare.imobile.util.TSUtility;

public class Setting extends SherlockPreferenceActivity {
	
	/**
	 * Selects which confirmation DialogAciton builds; the Twitter row listener picks one from the
	 * login state at click time.
	 */
	enum dialogActionState {
		TWITTER_SIGN_IN,							  
		TWITTER_SIGN_OUT
	}
	
	/**
	 * Language group: the click listeners leave exactly one of these three checked.
	 */
	private CheckBoxPreference mEnglishCheckbox;
	private CheckBoxPreference mThaiCheckbox;
	private CheckBoxPreference mJapanCheckbox;
	
	/**
	 * Map mode group, kept to exactly one checked the same way as the language group.
	 */
	private CheckBoxPreference mMapDayCheckbox;
	private CheckBoxPreference mMapNightCheckbox;
	private CheckBoxPreference mMapAutoCheckbox;
	
	private EditTextPreference mTwitterFollower;
	/**
	 * Summary shows the signed-in username or a not-logged-in text; clicking it opens the sign-in
	 * or sign-out dialog.
	 */
	private IconPreferenceScreen mTwitterAccount;
	
	private CheckBoxPreference mAdvertiseImageCheckbox;
	private CheckBoxPreference mAdvertiseTextCheckbox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// Must run before initPreference, because findPreference only finds keys in the hierarchy
		// loaded here; otherwise the fields stay null and the first setSummary throws.
		addPreferencesFromResource(R.layout.activity_setting);
        // Listeners below are attached to the fields this assigns, so it has to come first.
        initPreference();
        setupActionBar();
        
        mEnglishCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled itself by the time this listener runs, so
				// clicking an already-checked box would uncheck it; setting all three explicitly
				// keeps exactly one language selected.
				mEnglishCheckbox.setChecked(true);
				mThaiCheckbox.setChecked(false);
				mJapanCheckbox.setChecked(false);
				
				// Update language and restart to apply it
				TSUtility.getInstance().setLanguage("en");
				TSUtility.getInstance().updateLocale("en", Setting.this);
				
				// Finishing and restarting with the same intent rebuilds the screen, so every
				// string is reloaded under the new locale.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return false;
			}
		});
        
        mThaiCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mEnglishCheckbox.setChecked(false);
				mThaiCheckbox.setChecked(true);
				mJapanCheckbox.setChecked(false);
				
				// Update language and restart to apply it
				TSUtility.getInstance().setLanguage("th");
				TSUtility.getInstance().updateLocale("th", Setting.this);
				
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return false;
			}
		});
        
        mJapanCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mEnglishCheckbox.setChecked(false);
				mThaiCheckbox.setChecked(false);
				mJapanCheckbox.setChecked(true);
				
				// Update language and restart to apply it
				TSUtility.getInstance().setLanguage("jp");
				TSUtility.getInstance().updateLocale("jp", Setting.this);
				
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return false;
			}
		});
        
        mMapDayCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same one-of-three rule as the language group; no locale change or restart is
				// needed for map mode.
				mMapDayCheckbox.setChecked(true);
				mMapNightCheckbox.setChecked(false);
				mMapAutoCheckbox.setChecked(false);
				return false;
			}
		});
        
        mMapNightCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mMapDayCheckbox.setChecked(false);
				mMapNightCheckbox.setChecked(true);
				mMapAutoCheckbox.setChecked(false);
				return false;
			}
		});
        
        mMapAutoCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mMapDayCheckbox.setChecked(false);
				mMapNightCheckbox.setChecked(false);
				mMapAutoCheckbox.setChecked(true);
				return false;
			}
		});
        
        mTwitterAccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Logged in leads to the sign-out confirmation; otherwise the sign-in confirmation
				// is shown.
				if (TSUtility.getInstance().isTwitterLogin()) {
					AlertDialog alert = DialogAciton(dialogActionState.TWITTER_SIGN_OUT);
					alert.show();
				}
				else {
					AlertDialog alert = DialogAciton(dialogActionState.TWITTER_SIGN_IN);
					alert.show();
				}
				return false;
			}
		});
        
        mTwitterFollower.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// An empty entry is replaced by the fallback name in the summary, the stored text
				// and TSUtility alike; for example "" saves "example_follower" while "abc" saves
				// "abc".
				if (newValue.toString().length() == 0) {
					// Empty input falls back to the default account
					mTwitterFollower.setSummary("example_follower");
					mTwitterFollower.setText("example_follower");
					
					TSUtility.getInstance().setTwitterFollower("example_follower");
				}
				else {
					mTwitterFollower.setSummary(newValue.toString());
					mTwitterFollower.setText(newValue.toString());
					
					TSUtility.getInstance().setTwitterFollower(newValue.toString());
				}
				
				// Returning false stops the framework from persisting newValue itself; setText
				// above has already stored the chosen value, including the substituted fallback.
				return false;
			}
		});
        
        mAdvertiseImageCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Free or expired accounts cannot turn advertising off
				if (TSUtility.getInstance().getCurrentPackage().equals("Free") 
						|| TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()) {
					// Re-checks the box after the click toggled it off; the warning toast appears
					// on any click while the account is Free or expired, and other accounts keep
					// whatever state the click produced.
					mAdvertiseImageCheckbox.setChecked(true);
					Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.ui_advertise_enable_warning), 
                            Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
        
        mAdvertiseTextCheckbox.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Free or expired accounts cannot turn advertising off
				if (TSUtility.getInstance().getCurrentPackage().equals("Free") 
						|| TSUtility.getInstance().getIDStatus() == TSUtility.Status.EXPIRE.getCode()) {
					// Same rule as the image checkbox: for Free or expired accounts the text
					// advertising stays on and the warning is shown.
					mAdvertiseTextCheckbox.setChecked(true);
					Toast.makeText(getApplicationContext(), 
                            getResources().getString(R.string.ui_advertise_enable_warning), 
                            Toast.LENGTH_LONG).show();
				}
				return false;
			}
		});
	}
	
	/**
	 * Each cast assumes the key exists in the layout with that preference type; a missing key
	 * causes a NullPointerException and a wrong type a ClassCastException.
	 */
	private void initPreference() {
		Resources resource = getResources();
		
        mEnglishCheckbox = (CheckBoxPreference) findPreference("language_english");
        mEnglishCheckbox.setSummary(
        		resource.getString(R.string.ui_language_english_summary));
        
        mThaiCheckbox = (CheckBoxPreference) findPreference("language_thai");
        mThaiCheckbox.setSummary(
        		resource.getString(R.string.ui_language_thai_summary));
        
        mJapanCheckbox = (CheckBoxPreference) findPreference("language_japan");
        mJapanCheckbox.setSummary(
        		resource.getString(R.string.ui_language_japan_summary));
        
        mMapDayCheckbox = (CheckBoxPreference) findPreference("map_day");
        mMapDayCheckbox.setSummary(
        		resource.getString(R.string.ui_map_day_summary));
        
        mMapNightCheckbox = (CheckBoxPreference) findPreference("map_night");
        mMapNightCheckbox.setSummary(
        		resource.getString(R.string.ui_map_night_summary));
        
        mMapAutoCheckbox= (CheckBoxPreference) findPreference("map_auto");
        mMapAutoCheckbox.setSummary(
        		resource.getString(R.string.ui_map_auto_summary));
        
        mTwitterFollower = (EditTextPreference) findPreference("TSQ_TWITTER_FOLLOWER");
        // The summary mirrors the stored follower text, so it shows the last value the change
        // listener saved.
        mTwitterFollower.setSummary(mTwitterFollower.getText());
        
        mTwitterAccount = (IconPreferenceScreen) findPreference("TSQ_TWITTER_USERNAME");
        // The follower field can only be edited while a Twitter login exists; the sign-out handler
        // disables it again without waiting for a refresh.
        if (TSUtility.getInstance().isTwitterLogin()) {
        	mTwitterAccount.setSummary(TSUtility.getInstance().getTwitterUsername());
        	mTwitterFollower.setEnabled(true);
        }
        else {
        	mTwitterAccount.setSummary(resource.getString(R.string.ui_twitter_account_no_login));
        	mTwitterFollower.setEnabled(false);
        }
        
        mAdvertiseImageCheckbox = (CheckBoxPreference) findPreference("advertiseImage");
        mAdvertiseImageCheckbox.setSummary(
        		resource.getString(R.string.ui_advertise_image_on_summary));
        
        mAdvertiseTextCheckbox = (CheckBoxPreference) findPreference("advertiseText");
        mAdvertiseTextCheckbox.setSummary(
        		resource.getString(R.string.ui_advertise_text_on_summary));
	}
	
	private void setupActionBar() {
        // Enables the action bar home button so that onOptionsItemSelected receives
        // android.R.id.home.
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setBackgroundDrawable(
        		getResources().getDrawable(R.drawable.bg_grey));
        
        setTitle("Setting");
    }
	
	/**
	 * Builds the dialog but does not show it; the caller calls show(). Non-cancelable, so only the
	 * two buttons close it.
	 */
	private AlertDialog DialogAciton(dialogActionState options) {
		// custom dialog
		final AlertDialog alert = new AlertDialog.Builder(Setting.this).create();
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.setTitle(getResources().getString(R.string.infodialog_title));
		
		switch (options) {
		case TWITTER_SIGN_IN:
			alert.setMessage(getResources().getString(R.string.twitter_signin_confirm));
			alert.setCancelable(false);
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.ok_button_text),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// Sign-in happens in TweetOAuth; this screen finishes, and when opened again
					// initPreference reads the new login state.
					Intent tweetOAuthIntent = new Intent(getApplicationContext(), TweetOAuth.class);
					startActivity(tweetOAuthIntent);
					
					finish();
				}
			});
			
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel_button_text),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			break;
			
		case TWITTER_SIGN_OUT:
			alert.setMessage(getResources().getString(R.string.twitter_signout_confirm));
			alert.setCancelable(false);
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.ok_button_text),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					
					// Logs out, then updates the summary and disables the follower field in place,
					// matching what initPreference shows for a logged-out state.
					TSUtility.getInstance().setTwitterLogout();
					mTwitterAccount.setSummary(
							getResources().getString(R.string.ui_twitter_account_no_login));
					
					mTwitterFollower.setEnabled(false);
				}
			});
			
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(R.string.cancel_button_text),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			break;

		default:
			break;
		}
		
		return alert;
	}
	
	@Override
	protected void onResume() {
		// Without an application context in TSUtility the screen closes.
		if (TSUtility.getInstance().getAppContext() == null) {
			finish();
		}
		
		// Re-reading on each resume refreshes the summaries and the follower field's enabled state
		// after returning from other screens.
		initPreference();
		
		// Started here and stopped in onPause, so tracking covers only the time the screen is in
		// the foreground.
		TrackingManager.onStartTracking(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		TrackingManager.onStopTracking();
		super.onPause();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        // The action bar home button closes the screen, the same as Back.
        case android.R.id.home:
        	this.finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	@Override
    public void onBackPressed() {
        // Back simply finishes this activity.
        this.finish();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each session opened here is closed by onEndSession in onStop, so sessions follow the
		// visible lifetime of the activity.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
