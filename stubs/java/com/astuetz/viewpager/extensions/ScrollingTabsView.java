/*
 * Stand-in for the scrolling tabs of astuetz's ViewPagerExtensions (no registry serves it): a
 * horizontal row of the adapter's tab views, one for each page of the pager; a tapped tab turns
 * the pager to its page, and the tab of the pager's page is selected and scrolled into view.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ScrollingTabsView extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	private final LinearLayout mTabs;
	private TabsAdapter mAdapter;
	private ViewPager mPager;

	public ScrollingTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabs = new LinearLayout(context);
		mTabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(TabsAdapter adapter) {
		mAdapter = adapter;
		buildTabs();
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		mPager.setOnPageChangeListener(this);
		buildTabs();
	}

	private void buildTabs() {
		if (mAdapter == null || mPager == null || mPager.getAdapter() == null)
			return;
		mTabs.removeAllViews();
		for (int i = 0; i < mPager.getAdapter().getCount(); i++) {
			final int position = i;
			View tab = mAdapter.getView(i);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(position);
				}
			});
			mTabs.addView(tab);
		}
		onPageSelected(mPager.getCurrentItem());
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < mTabs.getChildCount(); i++)
			mTabs.getChildAt(i).setSelected(i == position);
		View tab = mTabs.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
