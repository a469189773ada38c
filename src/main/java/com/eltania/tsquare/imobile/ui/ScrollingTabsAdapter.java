/*
 * Builds one tab button per position for a scrolling tab strip.
 */
package com.eltania.tsquare.imobile.ui;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.astuetz.viewpager.extensions.TabsAdapter;
import com.eltania.tsquare.imobile.R;

public class ScrollingTabsAdapter implements TabsAdapter {

	private Activity mContext;
	private int[] mIcons = { 
			R.drawable.wongnai_header, 
			R.drawable.wiki_header,
			R.drawable.junction_header, 
			R.drawable.cctv_header, 
			R.drawable.estate_header,
			R.drawable.gasoline_e85_header,
			R.drawable.gasoline_lpg_header,
			R.drawable.gasoline_ngv_header,
			R.drawable.npd_parking_header,
			R.drawable.event_header,
			R.drawable.option_header,
			};

	private String[] mTitles = { 
			"Wongnai",
			"Wiki Places",
			"Junctions", 
			"CCTV", 
			"Estates",
			"E85",
			"LPG",
			"NGV",
			"NPD Parkings",
			"Events",
			"Option"
			};

	public ScrollingTabsAdapter(Activity ctx) {
		mContext = ctx;
	}

	@Override
	public View getView(int position) {
		Button tab = (Button) mContext.getLayoutInflater().inflate(
				R.layout.tab_scrolling, null);
		// mIcons and mTitles are read at the same index, so both must keep the same order and
		// length, currently 11. Positions past the end get a bare inflated button.
		if (position < mIcons.length) {
			tab.setCompoundDrawablesWithIntrinsicBounds(
					null,
					mContext.getResources().getDrawable(mIcons[position]), null,
					null);
			tab.setText(mTitles[position]);
		}
		return tab;
	}

}
