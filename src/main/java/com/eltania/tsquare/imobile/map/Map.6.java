package com.eltania.tsquare.imobile.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Registration;
import com.eltania.tsquare.imobile.SplashScreen;
import com.eltania.tsquare.imobile.util.TSUtility;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Map screen that also shows notification messages, taxi tracking prompts and taxi sharing by SMS,
 * all through DialogAciton.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver{
    
    // For control system
    private Handler mCursorHandler;
    private SlidingMenu mSlidingmenu;
    private BroadcastReceiver mGCMMessageReceiver;
    private String mNotificationMessage;
    private ToggleButton mRefreshToggle;
    
    // For showing taxi on the map
    private String mTaxiID;
    private MyLocationNewOverlay mMyLocationOverlay;
    private GetListTaxiAsync mGetListTaxiAsync;
    private TaxiDataAsync mTaxiDataAsync;
    
    private TextView mTVTaxi;
    
    // For contact dialog
    private String mTelephoneRequest;
    
    private RelativeLayout taxiIDIcon;
    
    private userMode mUserMode;
    
    /**
     * NORMAL is the only mode in which a pending share request is offered. VIEWER is passed when
     * tracking a taxi shared by another phone.
     */
    enum userMode{
        NORMAL,
        VIEWEE,
        VIEWER;
    }
    
    // Recieve the message from notification service
    public void registerNewMessageReceiver() {
		mGCMMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	getSupportActionBar().setLogo(R.drawable.app_icon_warning);
		    	// mNotificationMessage must be set before DialogAciton runs, because
		    	// SHOW_NOTIFICATION_MESSAGE reads it when the dialog is built.
		    	mNotificationMessage = intent.getStringExtra("msg");
		    	notification();
		    	// Start an alert dialog
		    	if(!isFinishing()) {
                	AlertDialog alertdialog = new AlertDialog.Builder(Map.this).create();
                	// The dialog from DialogAciton replaces the one built above, and only this one
                	// is shown.
                	alertdialog = DialogAciton(dialogActionState.SHOW_NOTIFICATION_MESSAGE);
                	alertdialog.show();
	            }	    			    	    	
		    }
		};
		// Only intents sent through LocalBroadcastManager in this process with action
		// "imobile-msg" reach this receiver. The text comes from the "msg" extra.
		LocalBroadcastManager.getInstance(this).registerReceiver(mGCMMessageReceiver, new IntentFilter("imobile-msg")); 
		// Covers a message that arrived while no receiver was registered: the stored flag restores
		// the warning logo.
		if(TSUtility.getInstance().getNewMessage()){
			getSupportActionBar().setLogo(R.drawable.app_icon_warning);
		}
    }
    
    public void registerSMSResponseReceiver() {
		// Prompts only in NORMAL mode and only while a share request is pending. The request stays
		// pending until REQUEST_SHARE's cancel or EXIT clears it.
		if(mUserMode == userMode.NORMAL && TSUtility.getInstance().getSMSRequest()){
			AlertDialog alertdialog = new AlertDialog.Builder(Map.this).create();
			alertdialog = DialogAciton(dialogActionState.REQUEST_SHARE);
	        alertdialog.show();
		}
		
    }
    
    // Taxi sharing - select a contact to share the taxi with
    private void contactDialog() {
		makeToast(getResources().getString(R.string.select_contact_to_share_taxi), Toast.LENGTH_LONG);
		// Picking from phone entries rather than contacts makes the result a single number row.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		startActivityForResult(intent, 0);
	}
	
	@Override protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Request code 0 must match the one passed to startActivityForResult in contactDialog.
		switch (reqCode) {
		  case (0) : {
		    if (resultCode == Activity.RESULT_OK) {
		      Uri contactData = data.getData();
		      // The picker queries Phone.CONTENT_URI, so the returned URI points at a phone data
		      // row and its last segment is that row's _ID, which is queried back here.
		      String id = contactData.getLastPathSegment();
		      Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
		      ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[] {id}, null);
		      startManagingCursor(cursorPhone);
		      Boolean find = cursorPhone.moveToFirst();
		      int phoneIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		      String temp = "";
		      // Each pass overwrites temp, so if several rows come back the last number wins. If
		      // none do, temp stays "" and no dialog is shown.
		      while(find){
		    	  temp = cursorPhone.getString(phoneIndex).trim();	    	  
		    	  find = cursorPhone.moveToNext();
		      }
		      stopManagingCursor(cursorPhone);
			  // An empty or all-blank number (trim gives "") ends the flow silently, with no toast
			  // or dialog.
			  if(!temp.equals("")){
			  		mTelephoneRequest = temp;
			  		AlertDialog alertdialog = new AlertDialog.Builder(Map.this).create();
					alertdialog = DialogAciton(dialogActionState.SHARE_CONFIRM);
			        alertdialog.show();
			  }    	
		    }
		    break;
		  }
		}
	}
	
	// Send sms to a contact
    public void sendSMS(String telephone, String msg) {
    	SmsManager sm = SmsManager.getDefault();
    	// With null sent and delivery intents, no success or failure is reported back to the app.
    	sm.sendTextMessage(telephone, null, msg, null, null);
   	}
	
	/**
	 * Selects which dialog DialogAciton builds.
	 */
	enum dialogActionState{
        SHOW_TUTORIAL,
        EXPIRE_WARNING,
        SHOW_NOTIFICATION_MESSAGE,
        ENABLE_GPS_ALERT,
        AUTO_REFRESH_TRAFFIC,
        SHOW_TAXI,
        CANCEL_SHOW_TAXI,
        PASSENGER_ARRIVALS,
        MONITOR_TIMEOUT,
        DISTANCE_LIMIT,
        GPS_OFFLINE,
        SHARE_LOCATION_SMS,
        REQUEST_SHARE,
        SHARE_CONFIRM,
        MEMORY_CLEAR,
        EXIT;
    }
	
	// Dialog customization
	private AlertDialog DialogAciton(dialogActionState pOptions){
    	// Every call builds a new dialog with the same icon and title. An option with no case
    	// returns it with only those set.
    	final AlertDialog alert = new AlertDialog.Builder(this).create();    	
    	alert.setIcon(android.R.drawable.ic_dialog_alert);
    	alert.setTitle(getResources().getString(R.string.infodialog_title));
        switch (pOptions){
        case SHOW_TUTORIAL:
    	    View checkboxLayout = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_checkbox, null);
    	    alert.setView(checkboxLayout);
    	    		        			        				        		
    		TextView tv = (TextView) checkboxLayout.findViewById(R.id.custom_message);
    		tv.setText(getResources().getString(R.string.welcome_text));
    		
    		CheckBox agreeCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.custom_checkbox);
     		agreeCheckBox.setText(getResources().getString(R.string.do_not_show_again_text));
     		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
 				@Override
 				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
 					// The choice is saved as soon as the box changes, whichever button then closes
 					// the dialog.
 					TSUtility.getInstance().setDisablePopupTutorial(isChecked);
 				}
 			});
    		    		
         	// Cancelable dialogs can also be closed with the back key, which calls neither button
         	// handler.
         	alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
					mCursorHandler.sendEmptyMessage(0);
					mSlidingmenu.toggle();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
					// do nothing
            	}
            });
            break;
        case EXPIRE_WARNING:
        	alert.setMessage(getResources().getString(R.string.package_expired_warning));
        	// Not cancelable: only the two buttons can close this dialog.
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// AlertDialog buttons dismiss the dialog after the handler runs, so it closes
            		// as Registration opens.
            		Intent buyIntent = new Intent(Map.this, Registration.class);
            		startActivity(buyIntent);
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.notnow_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case SHOW_NOTIFICATION_MESSAGE:
        	SpannableString stMyWeb = new SpannableString(mNotificationMessage);
            // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text
            // into spans.
            Linkify.addLinks(stMyWeb , Linkify.ALL ); 
            View checkboxLayout1 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_dialog, null);
            alert.setView(checkboxLayout1);
        	TextView tv1 = (TextView) checkboxLayout1.findViewById(R.id.custom_message);            	
            tv1.setText(stMyWeb);
            tv1.setTextSize(15.f);
            tv1.setTextColor(Color.WHITE);
	        alert.setCancelable(true);
	        alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();								  
				}
	        });
	      	// Without LinkMovementMethod the link spans are drawn but cannot be tapped.
	      	tv1.setMovementMethod(LinkMovementMethod.getInstance());
	      	break;
        case ENABLE_GPS_ALERT:
        	alert.setMessage(getResources().getString(R.string.mylocation_function_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case AUTO_REFRESH_TRAFFIC:
            View checkboxLayout2 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_checkbox, null);
            alert.setView(checkboxLayout2);
        	TextView tv2 = (TextView) checkboxLayout2.findViewById(R.id.custom_message);
        	// The text reflects the toggle's state at the moment the dialog is built.
        	if(mRefreshToggle.isChecked()){
        		tv2.setText(getResources().getString(R.string.auto_update_traffic_enable));
        	}else{
        		tv2.setText(getResources().getString(R.string.auto_update_traffic_disable));
        	}
        	
        	CheckBox agreeCheckBox2 = (CheckBox) checkboxLayout2.findViewById(R.id.custom_checkbox);
        	agreeCheckBox2.setText(getResources().getString(R.string.do_not_show_again_text));
         	agreeCheckBox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {				
     			@Override
     			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
     				// The same applies here: the preference is stored on change, not on OK.
     				TSUtility.getInstance().setDisablePopupTrafficRefresh(isChecked);
     			}
     		});
         	
        	alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		
            	}	    			    				    			    	
            });
            break;
        case SHOW_TAXI:
        	View checkboxLayout3 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.dialog_taxi, null);
            alert.setView(checkboxLayout3);
            // Java shares local declarations across a switch, so this reuses the tv declared under
            // SHOW_TUTORIAL. It is unassigned on this path, so it must be set here before use.
            tv = (TextView) checkboxLayout3.findViewById(R.id.custom_message);
            tv.setText(getResources().getString(R.string.show_taxi_condition_info));
            
            // setup a dialog window
            final EditText enterTaxiID = (EditText) checkboxLayout3.findViewById(R.id.custom_edittext);
            CheckBox agreeCheckBox3 = (CheckBox) checkboxLayout3.findViewById(R.id.custom_checkbox);
             
            agreeCheckBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Ties OK to the checkbox: it is enabled only while the box is ticked. The
					// listener runs after show, so the button exists by then.
					alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
				}
			});
            
            alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// The ID is taken as typed. OK can only be pressed after the condition box is
            		// ticked.
            		mTaxiID = enterTaxiID.getText().toString();
            		mGetListTaxiAsync = new GetListTaxiAsync();
            		mGetListTaxiAsync.execute();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            
            // AlertDialog creates its buttons only when shown, so getButton returns null before
            // then; disabling OK has to wait for onShow. OK starts disabled until the checkbox is
            // ticked.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog) dialog;
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setEnabled(false);
                }
            });
            break;
        case CANCEL_SHOW_TAXI:
        	alert.setMessage(getResources().getString(R.string.cancel_taxi_tracking_message));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.confirm_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Stops the tracking task and nulls the field before hiding the taxi. Later
            		// null checks then treat tracking as off, and following the user's location
            		// resumes.
            		if(mTaxiDataAsync != null){
            			mTaxiDataAsync.cancel(true);
                		mTaxiDataAsync = null;
            		}
            		hideTaxi();
            		mMyLocationOverlay.enableFollowLocation();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.exit_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        case PASSENGER_ARRIVALS:
		      	// A viewer is told whose taxi arrived. getContactName returning "" falls back to
		      	// the raw telephone number.
		      	if(mUserMode == userMode.VIEWER){
					String contactName = TSUtility.getInstance().getContactName(TSUtility.getInstance().getTelephoneRequest());
					String finishTrackingMessage = "";
					if(contactName.equals("")){
						finishTrackingMessage = TSUtility.getInstance().getTelephoneRequest() + " " + getResources().getString(R.string.finish_taxi_tracking_message);
					}else{
						finishTrackingMessage = contactName + " " + getResources().getString(R.string.finish_taxi_tracking_message);
					}
					alert.setMessage(finishTrackingMessage);
		      	}else{
		      		alert.setMessage(getResources().getString(R.string.finish_taxi_tracking_message));
		      	}
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case MONITOR_TIMEOUT:
        	alert.setMessage(getResources().getString(R.string.taxi_tracking_timeout));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case DISTANCE_LIMIT:
        	alert.setMessage(getResources().getString(R.string.taxi_distance_limit_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
            break;
        case GPS_OFFLINE:
        	alert.setMessage(getResources().getString(R.string.taxi_gps_offline_warning));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}	    			    				    			    	
            });
        	break;
        case SHARE_LOCATION_SMS:
        	View checkboxLayout4 = View.inflate(new ContextThemeWrapper(Map.this, R.style.AboutDialog), R.layout.custom_dialog, null);
        	alert.setView(checkboxLayout4);        	
        	tv = (TextView) checkboxLayout4.findViewById(R.id.custom_message);
        	tv.setText(getResources().getString(R.string.taxi_sharing_info));
            
            alert.setCancelable(true);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					contactDialog();								  
				}
	        });
	        
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();								  
				}
	        });       
            break;
        case REQUEST_SHARE:
        	String contactName = TSUtility.getInstance().getContactName(TSUtility.getInstance().getTelephoneRequest());
        	String alertMessage = "";
        	// When the number matches no contact, the number itself heads the message. The taxi ID
        	// comes after the heading text, and the ending text goes on a new line.
        	if(contactName.equals("")){
        		alertMessage = TSUtility.getInstance().getTelephoneRequest() + " " + getResources().getString(R.string.taxi_request_heading_message) + " " + TSUtility.getInstance().getTaxiIDRequest() + "\n" + getResources().getString(R.string.taxi_request_ending_message);
        	}else{
        		alertMessage = contactName + " " + getResources().getString(R.string.taxi_request_heading_message) + " " + TSUtility.getInstance().getTaxiIDRequest() + "\n" + getResources().getString(R.string.taxi_request_ending_message);
        	}
        	alert.setMessage(alertMessage);
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Copies the pending request into this activity before starting VIEWER
            		// tracking. Accepting does not clear the stored request here.
            		mTelephoneRequest = TSUtility.getInstance().getTelephoneRequest();
                	mTaxiID = TSUtility.getInstance().getTaxiIDRequest();
                	mTVTaxi.setText(Html.fromHtml(getResources().getString(R.string.taxi_loading_text)));
                	mTVTaxi.setTextSize(10.f);
                	taxiIDIcon.setVisibility(View.VISIBLE);            		
                	mTaxiDataAsync = new TaxiDataAsync(userMode.VIEWER);
        			mTaxiDataAsync.execute();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                	// Clearing the flag and both values stops registerSMSResponseReceiver from
                	// offering the same request again.
                	TSUtility.getInstance().setSMSRequest(false);
                	TSUtility.getInstance().setTelephoneRequest(null);
                	TSUtility.getInstance().setTaxiIDRequest(null);
            		dialog.cancel();                	
            	}
            });
        	break;   	
        case SHARE_CONFIRM:
        	String name = TSUtility.getInstance().getContactName(mTelephoneRequest);
        	String md = "";
        	// The same fallback applies: the raw number is shown when no contact name is found.
        	if(name.equals("")){
        		md = getResources().getString(R.string.taxi_sharing_confirm_message) + " " + mTelephoneRequest;
        	}else{
        		md = getResources().getString(R.string.taxi_sharing_confirm_message) + " " + name;
        	}	
        	alert.setMessage(md);
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {                	
            		sendSMS(mTelephoneRequest, "TSQI://" + mTaxiID);
					makeToast(getResources().getString(R.string.sms_sending_message), Toast.LENGTH_LONG);
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
        	break;
        case MEMORY_CLEAR:
        	alert.setMessage(getResources().getString(R.string.cannot_specify_current_package));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
                	// Finishing first keeps this map off the back stack once SplashScreen starts.
                	finish();
                	Intent mIntent = new Intent(Map.this, SplashScreen.class);
                	startActivity(mIntent);
            	}	    			    				    			    	
            });
            break;   
        case EXIT:
        	alert.setMessage(getResources().getString(R.string.exit_application_message));
        	alert.setCancelable(false);
        	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		// Drops any pending share request before leaving, so it is not offered on the
            		// next start.
            		TSUtility.getInstance().setSMSRequest(false);
                	TSUtility.getInstance().setTelephoneRequest(null);
                	TSUtility.getInstance().setTaxiIDRequest(null);
                	finish();
            	}	    			    				    			    	
            });
            
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		dialog.cancel();
            	}
            });
            break;
        default: break;
        }
        return alert;
    }
}
