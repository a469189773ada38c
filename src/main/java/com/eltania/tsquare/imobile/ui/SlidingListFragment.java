/*
 * Provides the sliding side menu: a header showing the app name followed by four rows for the map,
 * messages, Twitter and the tutorial. A tap on a row toggles the menu or starts the matching
 * activity. The fragment registers a handler with its Map host activity; any message to it sets
 * tutorialCursor and rebuilds the list, which makes the tutorial row blink. The list is also
 * rebuilt on every resume.
 */
package com.eltania.tsquare.imobile.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Tutorial;
import com.eltania.tsquare.imobile.map.Map;
import com.eltania.tsquare.imobile.message.MessageListView;
import com.eltania.tsquare.imobile.twitter.TweetListView;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.util.ArrayList;
import java.util.TreeSet;

public class SlidingListFragment extends ListFragment {

	private ListView mListView;
	private MyCustomAdapter adapter;
	/**
	 * Set by the direction handler and cleared when the tutorial row is tapped; getView reads it
	 * when it builds row 3.
	 */
	private boolean tutorialCursor;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slidinglist, null);
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Created before setupListAdapter runs, because setupListAdapter does nothing while
    	// adapter is null.
    	adapter = new MyCustomAdapter();
    	
    	((Map)getActivity()).setDirectionHandler(new Handler() {

				@Override
				public void handleMessage(Message msg) {
					tutorialCursor = true;
					setupListAdapter();
				}
    		
    	});
    	TextView tv = new TextView(getActivity());
    	tv.setTextAppearance(getActivity(), R.style.HeaderText);
    	// setBackground exists only from JELLY_BEAN (API 16), so older devices use
    	// setBackgroundDrawable.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
		} else {
			tv.setBackground(getResources().getDrawable(R.drawable.bg_blue));
		}
    	tv.setText(getResources().getString(R.string.app_name));
    	
		mListView = getListView();
		// The header is added before setupListAdapter sets the adapter, because older ListView
		// versions reject addHeaderView once an adapter is set.
		mListView.addHeaderView(tv);

		setupListAdapter();
    	
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {  	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position 0 is the header view
				switch(position) {
				// List positions 1 to 4 match adapter rows 0 to 3, because the header takes
				// position 0.
				case 1:
					((Map) getActivity()).getSlidingMenu().toggle();
					break;

				case 2:
					startActivity(new Intent(getActivity(), MessageListView.class));
					// Opening messages clears the new-message flag and resets the action bar logo
					// to the plain app icon.
					if(TSUtility.getInstance().getNewMessage()) {
						((Map)getActivity()).getSupportActionBar().setLogo(R.drawable.app_icon);
						TSUtility.getInstance().setNewMessage(false);
					}
					break;
				case 3:
					startActivity(new Intent(getActivity(), TweetListView.class));
					break;

				case 4:
					// Only the flag is cleared here; the rebuild in onResume removes the blinking
					// when the user returns.
					tutorialCursor = false;
					startActivity(new Intent(getActivity(), Tutorial.class));
					break;

				}
			}
    	});
    }
    
    /**
     * Clears the adapter and re-adds the four rows, so repeated calls never duplicate them.
     * Calling setListAdapter again makes the list create fresh row views that reflect the current
     * tutorialCursor.
     */
    private void setupListAdapter() {

		if(adapter != null) {
			adapter.clear();
			adapter.addItem(new ListViewItem(getResources().getString(R.string.map_menu_sliding), R.drawable.map_menu));
			adapter.addItem(new ListViewItem(getResources().getString(R.string.message_menu_sliding), R.drawable.news_menu));
			adapter.addItem(new ListViewItem(getResources().getString(R.string.twitter_menu_sliding), R.drawable.twitter_menu));
			adapter.addItem(new ListViewItem(getResources().getString(R.string.tutorial_menu_sliding), R.drawable.tutorial_menu));
			setListAdapter(adapter);
		}

    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Rebuilds on return from any started activity so the rows match the current state.
		setupListAdapter();
	}

	/**
	 * Holds two view types, plain items and separators, and tells them apart by the positions
	 * stored in mSeparatorsSet.
	 */
	private class MyCustomAdapter extends BaseAdapter {
		
		private ArrayList<ListViewItem> mData = new ArrayList<ListViewItem>();
	    /**
	     * Positions of separator rows; getItemViewType reports TYPE_SEPARATOR for these.
	     */
	    private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
	    private LayoutInflater mInflater;

	    private static final int TYPE_ITEM = 0;
	    private static final int TYPE_SEPARATOR = 1;
	    /**
	     * Must equal the number of distinct types, here 2, because ListView sizes its recycle
	     * pools from it.
	     */
	    private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	    public MyCustomAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
		
	    public void addItem(final ListViewItem item) {
	        mData.add(item);
	        notifyDataSetChanged();
	    }
	    
	    /**
	     * Unlike addItem, does not call notifyDataSetChanged and leaves mSeparatorsSet as it is.
	     */
	    public void clear() {
	    	mData.clear();
	    }
	    
	    public void addSeparatorItem(final ListViewItem item) {
	        mData.add(item);
	        // save separator position
	        mSeparatorsSet.add(mData.size() - 1);
	        notifyDataSetChanged();
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	        return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	    }
	
	    @Override
	    public int getViewTypeCount() {
	        return TYPE_MAX_COUNT;
	    }
	    
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public ListViewItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_ITEM:

	            // A new row is inflated and filled only here; a convertView passed in is returned
	            // unchanged.
	            if (convertView == null) {
					convertView = mInflater.inflate(R.layout.slidemenu_custom_row, null);
					ImageView icon = (ImageView)convertView.findViewById(R.id.row_icon);
					icon.setImageResource(getItem(position).iconRes);
					TextView title = (TextView)convertView.findViewById(R.id.row_title);
					title.setText(getItem(position).tag);
					// Adapter row 3 is the tutorial entry. The blink fades from alpha 0 to 1 over
					// 200 ms after a 20 ms offset, then reverses and repeats without end, on both
					// the arrow and the title.
					if(position == 3 && tutorialCursor) {
						ImageView cursor = (ImageView)convertView.findViewById(R.id.more_icon);
						cursor.setImageResource(R.drawable.ic_next_green);
						Animation anim = new AlphaAnimation(0.0f, 1.0f);
						anim.setDuration(200); //You can manage the blinking time with this parameter
						anim.setStartOffset(20);
						anim.setRepeatMode(Animation.REVERSE);
						anim.setRepeatCount(Animation.INFINITE);
						cursor.startAnimation(anim);
						title.startAnimation(anim);
					}
				}
				break;

			case TYPE_SEPARATOR:

				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.list_header, null);
					TextView title = (TextView)convertView.findViewById(R.id.textSeparator);
					title.setText(getItem(position).tag);
				}
				break;
			}
			return convertView;
		}

		
	}
	
	/**
	 * Menu row data: the label text and a drawable resource id.
	 */
	private class ListViewItem {
		public String tag;
		public int iconRes;
		
		public ListViewItem(String tag,  int iconRes){
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}
	
	/**
	 * Passes resource 0 to the superclass because getView inflates its own row layout; unlike
	 * MyCustomAdapter, it rebinds the icon and label on every call, including for recycled views.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		private Context mContext;
		private int droidGreen = Color.parseColor("#A4C639");

		public SampleAdapter(Context context) {
			super(context, 0);
			mContext = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidemenu_custom_row, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);
			return convertView;
		}

	}

	/**
	 * Row data for SampleAdapter: the label text and a drawable resource id.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;
		public SampleItem(String tag, int iconRes) {
			this.tag = tag;
			this.iconRes = iconRes;
		}
	}
}
