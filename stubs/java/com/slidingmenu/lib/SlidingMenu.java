/*
 * Stand-in for jfeinstein10's SlidingMenu (com.slidingmenu.lib; no registry serves it), the left
 * side menu behind an activity's whole window: toggle() moves the window's content to the right,
 * up to the behind offset, to show the menu, or back. A drag to the right that starts in the
 * content's left margin opens the menu; a touch on the content left in view closes it. Moves are
 * immediate, so the fade that the library draws during a slide has nothing to show here.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu is on the left (the only side stood in for). */
	public static final int LEFT = 0;
	/** The menu slides the whole window, action bar included (the only style stood in for). */
	public static final int SLIDING_WINDOW = 0;
	/** Touches on the content open the menu only from its left margin. */
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final int mMargin;
	private final int mTouchSlop;
	private Drawable mShadow;
	private int mShadowWidth;
	private int mBehindOffset;
	private boolean mShowing;
	private boolean mOpening;
	private float mDownX;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mBehind.setVisibility(View.INVISIBLE);
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
	}

	/** The part of the content still in view while the menu shows. */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		mBehind.setPadding(0, 0, mBehindOffset, 0);
	}

	public void setFadeDegree(float fadeDegree) {
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind);
	}

	/** Puts the window's content above the menu, both in the window's decor. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		mAbove.addView(content);
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void toggle() {
		mShowing = !mShowing;
		mBehind.setVisibility(mShowing ? View.VISIBLE : View.INVISIBLE);
		mAbove.setTranslationX(mShowing ? getWidth() - mBehindOffset : 0);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mOpening = !mShowing && mDownX <= mMargin;
			return mShowing && mDownX >= mAbove.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			return mOpening && ev.getX() - mDownX > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			if (mShowing ? mDownX >= mAbove.getTranslationX() : mOpening && ev.getX() - mDownX > mTouchSlop)
				toggle();
			mOpening = false;
		}
		return mShowing || mOpening;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShowing && mShadow != null) {
			int right = (int) mAbove.getTranslationX();
			mShadow.setBounds(right - mShadowWidth, 0, right, getHeight());
			mShadow.draw(canvas);
		}
	}
}
