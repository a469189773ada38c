/*
 * Stand-in for com.markupartist.android.widget.PullToRefreshListView (no registry serves it): a
 * ListView whose first row (position 0) is a refresh header; pulling the list down from its top, or
 * onRefresh(), shows the header refreshing and calls the listener until onRefreshComplete().
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final String PULL_TEXT = "Pull to refresh...";
	private static final String REFRESHING_TEXT = "Loading...";

	private TextView mHeader;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		mHeader.setPadding(padding, padding, padding, padding);
		mHeader.setText(PULL_TEXT);
		addHeaderView(mHeader, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		setSelection(0);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/** Shows the header refreshing and asks the listener for new data. */
	public void onRefresh() {
		mRefreshing = true;
		mHeader.setText(REFRESHING_TEXT);
		if (mOnRefreshListener != null)
			mOnRefreshListener.onRefresh();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setText(PULL_TEXT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// A pull from the top of more than twice the header's height refreshes.
			if (mDownY >= 0 && !mRefreshing && event.getY() - mDownY > 2 * Math.max(mHeader.getHeight(), 24))
				onRefresh();
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
