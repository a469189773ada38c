package com.eltania.tsquare.imobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.eltania.tsquare.imobile.map.Map;
import com.eltania.tsquare.imobile.util.TSUtility;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Bundle bundle = intent.getExtras();
		if(bundle!=null)
		{
		    // "pdus" holds one raw PDU per message part, and a long SMS arrives as several parts.
		    Object[] pdus = (Object[]) bundle.get("pdus");
		    final SmsMessage[] message = new SmsMessage[pdus.length];
		    
		    //in case there are various messages, store the originating address of the first msg.
		    SmsMessage shortMessage = SmsMessage.createFromPdu((byte[])pdus[0]);
		    String phoneNumber = shortMessage.getOriginatingAddress();
		    
		    //Store message body of each received message and put them together in one large sms
		    StringBuilder WholeMessage = new StringBuilder();
		    String tempMessage;
		    
		    for (int i = 0; i < pdus.length; i++) 
		    {
		        message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		        tempMessage = message[i].getDisplayMessageBody();
		        WholeMessage.append(tempMessage);
		    }
		    
		    String[]			mParser = WholeMessage.toString().split("://");
		    
		    if(mParser.length > 1 && mParser[0].equals("TSQI"))
		    {
		    	//------ When Application is NOT running ------//
		    	if(TSUtility.getInstance().getAppContext()==null)
		    	{
		    		TSUtility.getInstance().setSMSRequest(true);
		    		TSUtility.getInstance().setTelephoneRequest(phoneNumber);
			    	TSUtility.getInstance().setTaxiIDRequest(mParser[1]);
			    	
			    	Intent 				mIntent = new Intent(context, SplashScreen.class);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// NEW_TASK is required to start an activity from a receiver context.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(mIntent);
		    	}
		    	
		    	//---------- When Application is running ----------//
		    	else
		    	{
		    		TSUtility.getInstance().setSMSRequest(true);
		    		TSUtility.getInstance().setTelephoneRequest(phoneNumber);
			    	TSUtility.getInstance().setTaxiIDRequest(mParser[1]);

					boolean 			isRunning = TSUtility.getInstance().isRunning();
			    	if(isRunning==true)
			    	{
			    		Intent 					mIntent = new Intent(context, Map.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
						context.startActivity(mIntent);
					}
					else
					{
						Intent 					mIntent = new Intent(context, SplashScreen.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mIntent);
					}
		    	}
		    }
		}
	}
}
