/*
 * Sends access log updates for this device through TSquareAPI on background tasks, choosing codes
 * by start/stop timing. The first onStartLog sends "1"; later calls send "0", followed by "1" when
 * at least 10 seconds passed since the last onStopLog, which a delayed runnable records by setting
 * timerFiredFlag.
 */
package com.eltania.tsquare.imobile.log;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.eltania.tsquare.imobile.api.TSquareAPI;
import com.eltania.tsquare.imobile.util.TSUtility;

public class AccessLogManager {
	
	private static final String TAG	=	"AccessLogManager";
	
	private static Handler mUpdateLogTimerHandler = null;
	private static long UPDATE_LOG_TIMER_THRESHOLD	=	10000;
	private static boolean timerFiredFlag = false;
	
	private static Runnable updateLogTimerFired = new Runnable(){
		@Override
		public void run() {
			timerFiredFlag	=	true;
		}
	};
	
	public static void onStartLog()
	{
		Log.i(TAG, "onStartLog");
		
		if(mUpdateLogTimerHandler == null)
		{
			// Creating the handler marks the first start; a Handler built this way binds to the
			// calling thread's looper, so this must run on a thread that has one.
			mUpdateLogTimerHandler	=	new Handler();
			UpdateAccessLog	mStartLogTask	=	new UpdateAccessLog();
			mStartLogTask.execute("1");
		}
		else
		{
			mUpdateLogTimerHandler.removeCallbacks(updateLogTimerFired);
			if(timerFiredFlag)
			{
				UpdateAccessLog	mStartLogTask	=	new UpdateAccessLog();
				mStartLogTask.execute("0", "1");
				timerFiredFlag	=	false;
			}
			else
			{
				UpdateAccessLog	mStartLogTask	=	new UpdateAccessLog();
				mStartLogTask.execute("0");
			}
		}
	}
	
	public static void onStopLog()
	{
		Log.i(TAG, "onStopLog");
		timerFiredFlag	=	false;
		// onStartLog must have run first, since it creates the handler; reposting restarts the
		// 10-second window.
		mUpdateLogTimerHandler.removeCallbacks(updateLogTimerFired);
		mUpdateLogTimerHandler.postDelayed(updateLogTimerFired, UPDATE_LOG_TIMER_THRESHOLD);
	}
	
	public static class UpdateAccessLog extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... inputs) {
			String	mNextInput	=	"";
			if(inputs.length > 1)
				mNextInput	=	inputs[1];
			
			try {
				TSquareAPI.getInstance().updateAccessLog(TSUtility.getInstance().getDeviceID(), inputs[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a failed
				// first update also drops the follow-up code.
				cancel(true);
			}
			
			return mNextInput;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// an empty result means there is no follow-up log entry to send
			if(result != null && result.length() > 0)
			{
				try {
					TSquareAPI.getInstance().updateAccessLog(TSUtility.getInstance().getDeviceID(), result);
				} catch (Exception e) {
					e.printStackTrace();
					cancel(true);
				}
			}
		}
	}
}
