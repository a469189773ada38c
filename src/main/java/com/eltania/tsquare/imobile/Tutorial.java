/*
 * Shows a paged tutorial of four drawable images that the user steps through with the left and
 * right arrows or a horizontal fling, keeping page between 0 and the last index. Each page change
 * recycles the shared bitmap, decodes the new page into it, updates the "n/total" label and hides
 * the overlay controls. A touch-down shows the controls again, with each arrow shown only when a
 * page exists in its direction, and a touch-up schedules disLaunchTask to hide them 3000 ms later.
 * Tracking and analytics sessions follow the resume/pause and start/stop callbacks.
 */
package com.eltania.tsquare.imobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.util.TSUtility;

public class Tutorial extends Activity {

	private TextView pageText;
	private ImageView tutorialImage;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private Resources mResources;
	/**
	 * Static, so one decoded bitmap field serves the screen; each page change recycles it before
	 * decoding the next image.
	 */
	private static Bitmap mBitmap = null;

	/**
	 * Zero-based index into contentImages; the label shows page+1, so page 0 of 4 images reads
	 * "1/4".
	 */
	private int page = 0;
	private GestureDetector gestureDetector;
	private ImageView exit;
	private Handler mImgFadeOutHandler;
	
	/**
	 * Page order of the tutorial; its length sets the upper clamp for page and the total shown in
	 * the label.
	 */
	protected static final int[] contentImages = new int[]{
		R.drawable.help_intro,
		R.drawable.help_traffic,
		R.drawable.help_taxi,
		R.drawable.help_buy
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		mResources = this.getResources();
		tutorialImage = (ImageView)findViewById(R.id.imageView);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		pageText = (TextView)findViewById(R.id.pageText);
		pageText.setText(String.valueOf(page+1)+"/"+String.valueOf(contentImages.length));
		// Touches on the image go to the gesture detector so that flings turn pages.
		this.tutorialImage.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent e){
				return gestureDetector.onTouchEvent(e);
			}
		});
		
		//Left Arrow Button
		leftArrow = (ImageView)findViewById(R.id.leftArrowImage);
		// Clicks arrive only after onCreate returns, so rightArrow and exit, assigned further
		// down, are set by the time this runs.
		leftArrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				page--;
				
				// Clamp at the first page; a click while on page 0 just reloads page 0.
				if(page < 0)
					page = 0;
				
				pageText.setText(String.valueOf(page+1)+"/"+String.valueOf(contentImages.length));
				
				if(mBitmap != null)
				{
					mBitmap.recycle();
					System.gc();
					mBitmap = null;
				}
				
				mBitmap = BitmapFactory.decodeResource(mResources, contentImages[page]);
				if(mBitmap != null)
				{
					tutorialImage.setImageBitmap(mBitmap);
					tutorialImage.invalidate();
					// The controls hide right after the new image is shown; the next touch-down in
					// dispatchTouchEvent brings them back.
					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
					exit.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
				
			}
			
		});
		
		//Right Arrow Button
		rightArrow = (ImageView)findViewById(R.id.rightArrowImage);
		rightArrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				page++;
				
				// Clamp at the last page, index 3 for four images.
				if(page > contentImages.length - 1)
					page = contentImages.length - 1;
				
				pageText.setText(String.valueOf(page+1)+"/"+String.valueOf(contentImages.length));
				
				if(mBitmap != null)
				{
					mBitmap.recycle();
					System.gc();
					mBitmap = null;
				}
				
				mBitmap = BitmapFactory.decodeResource(mResources, contentImages[page]);
				if(mBitmap != null)
				{
					tutorialImage.setImageBitmap(mBitmap);
					tutorialImage.invalidate();
					leftArrow.setVisibility(View.GONE);
					rightArrow.setVisibility(View.GONE);
					exit.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}
			
		});
		
		exit = (ImageView)findViewById(R.id.exitImage);
		exit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Tutorial.this.finish();				
			}
		});
		
		/* FOR 3 SEC HANDLER */
		mImgFadeOutHandler = new Handler();
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
        super.dispatchTouchEvent(ev);

        // If the motion event is the start of a touch
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
    
           // Handle touch
        	mImgFadeOutHandler.removeCallbacks(disLaunchTask);
        	// The pending hide was just cancelled so the controls stay up while a finger is down;
        	// the left arrow stays hidden on page 0 and the right arrow on the last page.
        	if(page != 0)
        	{
        		ImageView leftArrow = (ImageView)findViewById(R.id.leftArrowImage);
            	leftArrow.setVisibility(View.VISIBLE);
            	
        	}
        	if(page != contentImages.length - 1)
        	{
        		ImageView rightArrow = (ImageView)findViewById(R.id.rightArrowImage);
            	rightArrow.setVisibility(View.VISIBLE);
        	}
        	
        	exit.setVisibility(View.VISIBLE);
        	pageText.setVisibility(View.VISIBLE);
        }
        else if(ev.getAction() == MotionEvent.ACTION_UP)
        	mImgFadeOutHandler.postDelayed(disLaunchTask, 3000);
        
        // The return value comes from the gesture detector, not from the super call above.
        return this.gestureDetector.onTouchEvent(ev);
    }
    
	@Override
	protected void onResume() {
		// Closes the tutorial when the shared app context is missing.
		if(TSUtility.getInstance().getAppContext()==null)
			finish();
		TrackingManager.onStartTracking(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		TrackingManager.onStopTracking();
		super.onPause();
	}

    @Override
    public void onBackPressed(){
    	super.onBackPressed();
    }
    
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    /**
	     * Distances are in pixels and velocity in pixels per second, as MotionEvent and
	     * GestureDetector report them.
	     */
	    private static final int SWIPE_MIN_DISTANCE = 100;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;


	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

	        boolean result = false;

	        // Flings that drift more than 250 px vertically are ignored and leave the page as it
	        // is.
	        if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
	        	return false;
	        }

	        // Leftward motion goes forward: a start x of 400 and an end x of 250 give 150 > 100,
	        // so with enough speed page goes up by one.
	        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
	                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	        	
	        	page++;
				
				if(page > contentImages.length - 1)
					page = contentImages.length - 1;
	        }
	        else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
	                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
	        	page--;
				
				if(page < 0)
					page = 0;
	        }
        	// This reload runs for every fling that passes the vertical check, even when neither
        	// horizontal branch matched and page is unchanged.
        	pageText.setText(String.valueOf(page+1)+"/"+String.valueOf(contentImages.length));
        	
        	if(mBitmap != null)
			{
				mBitmap.recycle();
				System.gc();
				mBitmap = null;
			}
			
			mBitmap = BitmapFactory.decodeResource(mResources, contentImages[page]);
			if(mBitmap != null)
			{
				tutorialImage.setImageBitmap(mBitmap);
				tutorialImage.invalidate();
				leftArrow.setVisibility(View.GONE);
				rightArrow.setVisibility(View.GONE);
				exit.setVisibility(View.GONE);
				pageText.setVisibility(View.GONE);
			}
			
	        result = super.onFling(e1, e2, velocityX, velocityY);
	        return result;
	    }

	}
	
	@Override
	protected void onStart() {
        super.onStart();
     	// Starts an analytics session, paired with onEndSession in onStop.
     	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops any pending hide so it cannot run after the activity stops.
		mImgFadeOutHandler.removeCallbacks(disLaunchTask);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Hides all overlay controls; posted 3000 ms after each touch-up and cancelled by the next
	 * touch-down or by onStop.
	 */
	private Runnable disLaunchTask = new Runnable() {
		public void run() {			
			leftArrow.setVisibility(View.GONE);
			rightArrow.setVisibility(View.GONE);
			pageText.setVisibility(View.GONE);
			exit.setVisibility(View.GONE);				
		}
	};

}
