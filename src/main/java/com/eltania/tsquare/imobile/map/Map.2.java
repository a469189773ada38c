package com.eltania.tsquare.imobile.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.slidingmenu.lib.SlidingMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.eltania.tsquare.imobile.About;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Registration;
import com.eltania.tsquare.imobile.Setting;
import com.eltania.tsquare.imobile.util.TSUtility;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Activity hosting the map, the sliding POI panel, the search and taxi action views and the
 * scrolling text ads.
 */
public class Map extends SherlockFragmentActivity implements MapEventsReceiver
{

	private ImageButton mSearchButton; /* search */
	private View mSearchArea; /* search */
	private View mTaxiArea; /* taxi */
	private EditText destinationEdit; /* search */
	private SearchLocationAsync mSearchLocationAsync; /* search */

	private Handler mImgFadeOutHandler;
	private Handler mRaderHandler;
	private Handler mTextAdsMovingHandler;
	private Button mMapZoomIn; /* info */
	private Button mMapZoomOut; /* info */
	private SlidingMenu mSlidingmenu;

	private TSMapView mMapView;
	private MyLocationNewOverlay mMyLocationOverlay;
	private TaxiLocationOverlay mTaxiLocationOverlay;

	private ViewPager mViewPager;
	private boolean isTaxiShowing = false; /* taxi */
	private RelativeLayout taxiIDIcon; /* taxi */
	private TextView mTVTaxi;
	private TaxiDataAsync mTaxiDataAsync; /* taxi */
	private String mTaxiID; /* taxi */
	private userMode mUserMode;
	private int mUsageStatus;
	private long mBackPress;
	SubMenu mSubMenu;
	/* Scroll text and images */

	private int mScrollPos = 0;
	private int mScrollLength = 0;
	private String mExpireDate;
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Read once in setupSlidingDrawer. The panel listeners and button handlers use this stored
	 * value, not the current configuration.
	 */
	private int mCurrentOrientation;

	private boolean mFirstOpen = true;

	/**
	 * Values passed to DialogAciton to choose which dialog it builds.
	 */
	enum dialogActionState
	{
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
		EXIT
	}

	/**
	 * VIEWEE is set when a taxi is picked from the list, and location sharing is allowed only in
	 * that mode.
	 */
	enum userMode
	{
		NORMAL,
		VIEWEE,
		VIEWER
	}

	public MyLocationNewOverlay getMyLocationOverlay()
	{
		return mMyLocationOverlay;
	}

	public SlidingMenu getSlidingMenu()
	{
		return mSlidingmenu;
	}

	/**
	 * Moves the text ads one pixel every 10 ms and wraps to 0 once past mScrollLength. For
	 * example, a length of 500 takes 501 steps, about 5 s per pass.
	 */
	public void moveTextAdvertise()
	{
		HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
		hScroll.scrollTo(mScrollPos, 0);
		mScrollPos++;
		if (mScrollPos > mScrollLength)
		{
			mScrollPos = 0;
		}
		// Clearing first keeps at most one pending step, even if this method is also called
		// directly while a step is queued.
		mTextAdsMovingHandler.removeCallbacks(moveTextTask);
		mTextAdsMovingHandler.postDelayed(moveTextTask, 10);
	}

	private Runnable moveTextTask = new Runnable()
	{
		public void run()
		{
			moveTextAdvertise();
		}
	};

	/* hides the zoom buttons after the touch delay */
	private Runnable disLaunchTask = new Runnable()
	{
		public void run()
		{
			mMapZoomIn.setVisibility(View.GONE);
			mMapZoomOut.setVisibility(View.GONE);
		}
	};

	/* stops the radar sweep on the location overlay */
	private Runnable disRadarTask = new Runnable()
	{
		public void run()
		{
			mMyLocationOverlay.stopSweep();
		}
	};

	@Override
	public void onBackPressed()
	{
		if (mSlidingmenu.isMenuShowing())
		{
			mSlidingmenu.toggle();
		}
		else if ((mBackPress + 2000) > System.currentTimeMillis())
		{
			TSUtility.getInstance().setSMSRequest(false);
			TSUtility.getInstance().setTelephoneRequest(null);
			TSUtility.getInstance().setTaxiIDRequest(null);
			super.onBackPressed();
		}
		else
		{
			Toast.makeText(getBaseContext(), getResources().getString(R.string.exit_application_message),
					Toast.LENGTH_SHORT).show();
			mBackPress = System.currentTimeMillis();
		}
	}

	/**
	 * Landscape uses anchor 0.0 and a half-width POI panel, portrait uses anchor 0.4 and full
	 * width. For example, a 1280 px wide display gives a 640 px panel.
	 */
	private void setupSlidingDrawer()
	{
		mCurrentOrientation = getResources().getConfiguration().orientation;
		mViewWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
		FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		final SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
		slidingUpPanelLayout.setEnableDragViewTouchEvents(true);
		// A fully transparent fade colour keeps the map undimmed when the panel covers it.
		slidingUpPanelLayout.setCoveredFadeColor(0x00000000);
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			slidingUpPanelLayout.setAnchorPoint(0.0f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = (int) (mViewWidth * 0.5);
		}
		else
		{
			slidingUpPanelLayout.setAnchorPoint(0.4f);
			poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
			poiLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		}
		poiLayout.setLayoutParams(poiLayoutParams);
		// Each panel state installs its own slidingButton handler, replacing the previous one, so
		// the button's action follows the current state.
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener()
		{

			public void onPanelSlide(View panel, float slideOffset)
			{
			}

			public void onPanelExpanded(View panel)
			{
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
					FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					// In landscape the expanded map takes the right half. For example, at 1280 px
					// it gets width 640 with a 640 px left margin.
					mapLayoutParams.width = (int) (mViewWidth * 0.5);
					mapLayoutParams.setMargins((int) (mViewWidth * 0.5), 0, 0, 0);
					mapLayoutParams.gravity = Gravity.LEFT;
					mapLayout.setLayoutParams(mapLayoutParams);

					ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
					slidingButton.setImageResource(R.drawable.ic_sliding_down);
					slidingButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							slidingUpPanelLayout.expandPane(1.0f);
						}
					});
				}
				else
				{
					LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
					FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayout.setLayoutParams(poiLayoutParams);

					ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
					slidingButton.setImageResource(R.drawable.ic_sliding_down);
					slidingButton.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							slidingUpPanelLayout.expandPane(1.0f);
						}
					});
				}
			}

			// Splits the height left after the visible ad bars: 40% to the map and 55% to the POI
			// list. For example, with mViewHeight 1000, an image bar of 100 and a text bar of 50,
			// height is 850, the map gets 340 and the POI list 467.
			public void onPanelAnchored(View panel)
			{
				LinearLayout adsImageLayout = (LinearLayout) findViewById(R.id.adsImageLayout);
				HorizontalScrollView adsTextLayout = (HorizontalScrollView) findViewById(R.id.textAdsScrollView);
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// Both ad preferences default to true when the key was never saved, so both bars
				// are subtracted by default.
				Boolean adsImageVisible = PreferenceManager.getDefaultSharedPreferences(
						TSUtility.getInstance().getAppContext()).getBoolean("advertiseImage", true);
				Boolean adsTextVisible = PreferenceManager.getDefaultSharedPreferences(
						TSUtility.getInstance().getAppContext()).getBoolean("advertiseText", true);
				int height;
				if (adsImageVisible && adsTextVisible)
					height = mViewHeight - adsImageLayout.getHeight() - adsTextLayout.getHeight();
				else if (adsImageVisible && !adsTextVisible)
					height = mViewHeight - adsImageLayout.getHeight();
				else if (!adsImageVisible && adsTextVisible)
					height = mViewHeight - adsTextLayout.getHeight();
				else
					height = mViewHeight;
				mapLayoutParams.height = (int) (height * 0.4);
				mapLayout.setLayoutParams(mapLayoutParams);

				LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
				FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				poiLayoutParams.height = (int) (height * 0.55);
				poiLayout.setLayoutParams(poiLayoutParams);

				ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
				slidingButton.setImageResource(R.drawable.ic_sliding_updown);
				slidingButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						slidingUpPanelLayout.expandPane(0.0f);
					}
				});
			}

			public void onPanelCollapsed(View panel)
			{
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				mapLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
				mapLayout.setLayoutParams(mapLayoutParams);

				LinearLayout poiLayout = (LinearLayout) findViewById(R.id.poiLayout);
				FrameLayout.LayoutParams poiLayoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayoutParams.width = (int) (mViewWidth * 0.5);
				}
				else
				{
					poiLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
					poiLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
				}
				poiLayout.setLayoutParams(poiLayoutParams);

				ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
				slidingButton.setImageResource(R.drawable.ic_sliding_up);
				slidingButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
						{
							slidingUpPanelLayout.expandPane(0.0f);
						}
						else
						{
							slidingUpPanelLayout.expandPane(0.4f);
						}
					}
				});

			}
		});

		// The first handler matches the collapsed-state handler, since the panel starts before any
		// state callback has run.
		final ImageView slidingButton = (ImageView) findViewById(R.id.slidingButton);
		slidingButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					slidingUpPanelLayout.expandPane(0.0f);
				}
				else
				{
					slidingUpPanelLayout.expandPane(0.4f);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item ids 1, 3, 4, 5 and 6 are the cases matched in onOptionsItemSelected. The fourth
		// argument only sets display order, so About has id 1 but is listed last.
		SubMenu subMenu = menu.addSubMenu("Menu");
		subMenu.add(0, 3, 0, getResources().getString(R.string.buy_menu_option)).setIcon(R.drawable.ic_buy);
		subMenu.add(0, 4, 1, getResources().getString(R.string.search_menu_option)).setIcon(R.drawable.ic_search);
		subMenu.add(0, 5, 2, getResources().getString(R.string.taxi_menu_option)).setIcon(R.drawable.taxi);
		subMenu.add(0, 6, 3, getResources().getString(R.string.setting_menu_option)).setIcon(R.drawable.ic_setting);
		subMenu.add(0, 1, 4, getResources().getString(R.string.about_menu_option)).setIcon(R.drawable.ic_about);

		mSubMenu = subMenu;

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(R.drawable.ic_menu);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		setTime(mExpireDate);
		// super is called twice, and the second result is the one returned.
		return super.onCreateOptionsMenu(menu);
	}

	// On first open, switch the pager page and expand the sliding panel
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Both flags must be set, so this runs at most once per activity instance. It also clears
		// the shared flag, so later instances skip it.
		if (TSUtility.getInstance().getFirstOpen() && mFirstOpen == true)
		{
			TSUtility.getInstance().setFirstOpen(false);
			mFirstOpen = false;
			mViewPager.setCurrentItem(11);
			SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.slidingUpPanelLayout);
			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				slidingUpPanelLayout.expandPane(0.0f);
			}
			else
			{
				slidingUpPanelLayout.expandPane(0.4f);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// The event always reaches the children first, and the method always returns true whatever
		// they did with it.
		super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Only DOWN, UP and MOVE are matched.
			mImgFadeOutHandler.removeCallbacks(disLaunchTask); // reset the
																// delay
			mMapZoomIn.setVisibility(View.VISIBLE);
			mMapZoomOut.setVisibility(View.VISIBLE);
		}
		else if (ev.getAction() == MotionEvent.ACTION_UP)
		{
			mImgFadeOutHandler.postDelayed(disLaunchTask, 3000); // delay the
																	// hiding
																	// action
		}
		else if ((ev.getAction() == MotionEvent.ACTION_MOVE) && (mTaxiLocationOverlay.getFollowStatus()))
		{
			mTaxiLocationOverlay.disableFollowLocation();
		}
		return true;
	}

	/**
	 * Choosing an entry makes it the tracked taxi, turns on follow mode and starts a fresh
	 * TaxiDataAsync in VIEWEE mode each time.
	 */
	public void showListTaxi(final String[] items) /* taxi */
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_searched_taxi));
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				mTVTaxi.setText(Html.fromHtml(getResources().getString(R.string.taxi_loading_text)));
				mTVTaxi.setTextSize(10);
				taxiIDIcon.setVisibility(View.VISIBLE);
				mTaxiID = items[item];
				mTaxiLocationOverlay.enableFollowLocation();

				mTaxiDataAsync = new TaxiDataAsync(Map.userMode.VIEWEE);
				mTaxiDataAsync.execute();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) /* search */
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			mSlidingmenu.toggle();
			break;
		case 1: // about
			Intent aboutIntent = new Intent(this, About.class);
			startActivity(aboutIntent);
			break;
		case 3: // buy
			Intent buyIntent = new Intent(this, Registration.class);
			startActivity(buyIntent);
			break;

		case 4: // search
			// The action view is inflated only on the first selection. Later selections just swap
			// visibility with the taxi area, which shares the action bar slot.
			if (item.getActionView() == null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(R.layout.collapsible_searchmenu);
				mSearchArea = item.getActionView();

				if (mTaxiArea != null)
					mTaxiArea.setVisibility(View.INVISIBLE);

				destinationEdit = (EditText) mSearchArea.findViewById(R.id.searchEditText);
				destinationEdit.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (event.getAction() == KeyEvent.ACTION_DOWN)
						{
							switch (keyCode)
							{
							case KeyEvent.KEYCODE_ENTER:
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(destinationEdit.getWindowToken(), 0);
								// Empty input shows a toast and starts nothing. Otherwise any
								// running search is cancelled and replaced, so only the latest
								// query runs.
								if (destinationEdit.getText().toString().length() > 0)
								{
									if (mSearchLocationAsync != null)
									{
										mSearchLocationAsync.cancel(true);
										mSearchLocationAsync = null;
									}
									mSearchLocationAsync = new SearchLocationAsync();
									mSearchLocationAsync.execute(destinationEdit.getText().toString());
								}
								else
								{
									makeToast(getResources().getString(R.string.cannot_find_searched_location),
											Toast.LENGTH_SHORT);
								}
								// Enter is consumed so the field does no further handling of it.
								// Every other key returns false and keeps its default behaviour.
								return true;
							default:
								break;
							}
						}
						return false;
					}
				});
				mSearchButton = (ImageButton) mSearchArea.findViewById(R.id.searchButton);
				mSearchButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String destinationAddress = destinationEdit.getText().toString();
						if (destinationAddress.length() > 0)
						{
							if (mSearchLocationAsync != null)
							{
								mSearchLocationAsync.cancel(true);
								mSearchLocationAsync = null;
							}
							mSearchLocationAsync = new SearchLocationAsync();
							mSearchLocationAsync.execute(destinationEdit.getText().toString());
						}
						else
						{
							makeToast(getResources().getString(R.string.cannot_find_searched_location), Toast.LENGTH_SHORT);
						}
					}

				});
			}
			else
			{
				// The swap happens only when the taxi area was ever inflated. Otherwise nothing
				// changes here.
				if (mTaxiArea != null)
				{
					mTaxiArea.setVisibility(View.INVISIBLE);
					mSearchArea.setVisibility(View.VISIBLE);
				}
			}
			return super.onOptionsItemSelected(item);

		case 5: // taxi
			if (item.getActionView() == null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(R.layout.collapsible_taximenu);
				mTaxiArea = item.getActionView();
				if (mSearchArea != null)
					mSearchArea.setVisibility(View.INVISIBLE);

				ImageButton taxiSearchButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiSearchButton);
				taxiSearchButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiSearchButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{

						// Searching needs a location fix and NOT_EXPIRE usage status. Without the
						// status it shows the expiry dialog instead.
						if (mMyLocationOverlay.getMyLocation() != null)
						{
							if (mUsageStatus == TSUtility.Status.NOT_EXPIRE.getCode())
							{
								mMapView.getController().animateTo(mMyLocationOverlay.getMyLocation());
								new findTaxiTask().execute();
								// Repeated taps restart the 3000 ms timer, so the sweep stops 3 s
								// after the last tap.
								mRaderHandler.removeCallbacks(disRadarTask); // reset
																				// the
																				// delay
								mRaderHandler.postDelayed(disRadarTask, 3000); // delay
																				// the
																				// stopping
																				// action
								mMyLocationOverlay.startSweep();
								mMapView.invalidate();
							}
							else
							{
								AlertDialog alert = DialogAciton(dialogActionState.EXPIRE_WARNING);
								alert.show();
							}
						}
						else
						{
							Toast.makeText(Map.this,
									getResources().getString(R.string.mylocation_function_warning), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

				ImageButton taxiTrackButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiTrackButton);
				taxiTrackButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiTrackButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (mMyLocationOverlay.getMyLocation() != null)
						{
							AlertDialog alert;
							// The same button starts or cancels taxi display, depending on
							// isTaxiShowing.
							if (isTaxiShowing)
							{
								alert = DialogAciton(dialogActionState.CANCEL_SHOW_TAXI);
							}
							else
							{
								alert = DialogAciton(dialogActionState.SHOW_TAXI);
							}
							alert.show();
						}
						else
						{
							makeToast(getResources().getString(R.string.taxi_cannot_detect_location), Toast.LENGTH_LONG);
						}
					}
				});

				ImageButton taxiShareButton = (ImageButton) mTaxiArea.findViewById(R.id.taxiShareButton);
				taxiShareButton.setColorFilter(Color.argb(255, 0, 90, 146));
				taxiShareButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Sharing needs a SIM and VIEWEE mode, and each missing condition gets its
						// own toast.
						if (TSUtility.getInstance().isSimAvailable())
						{
							if (mUserMode == Map.userMode.VIEWEE)
							{
								AlertDialog alert = DialogAciton(dialogActionState.SHARE_LOCATION_SMS);
								alert.show();
							}
							else
							{
								makeToast(getResources().getString(R.string.taxi_sharing_warning), Toast.LENGTH_LONG);
							}
						}
						else
						{
							makeToast(getResources().getString(R.string.sim_card_warning), Toast.LENGTH_SHORT);
						}
					}
				});

			}
			else
			{
				// The swap happens only when the search area was ever inflated.
				if (mSearchArea != null)
				{
					mSearchArea.setVisibility(View.INVISIBLE);
					mTaxiArea.setVisibility(View.VISIBLE);
				}
			}

			return super.onOptionsItemSelected(item);
		case 6: // settings
			Intent settingIntent = new Intent(this, Setting.class);
			startActivity(settingIntent);
			return super.onOptionsItemSelected(item);

		default:
			return super.onOptionsItemSelected(item);
		}
		// Reached only by the home, about and buy cases. The others return super's result.
		return true;
	}

}
