/*
 * Wraps an activity's content view in a two-layer layout: a menu container underneath and the
 * content container on top, which translationX shifts sideways to uncover the menu. showMenu,
 * showContent and the touch handlers all move that one translation and share mMenuShowing, which
 * onLayout and canTrack read; mDragging marks a drag in progress so layout leaves the finger's
 * position alone. Touch handling runs in three steps: onInterceptTouchEvent decides on the down
 * event whether the gesture is tracked, startDrag turns it into a drag once the finger moves far
 * enough sideways, and onTouchEvent follows the finger and settles on release.
 */
package com.android.obar.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A side menu behind the activity's content. attachToActivity moves the activity's layout into
 * this view; showMenu slides the content aside to uncover the menu, leaving the behind offset of
 * the content in sight, and showContent slides it back. The content can also be dragged: open
 * from the screen edge (TOUCHMODE_MARGIN), closed from anywhere on the content; a tap on the
 * content while the menu shows closes the menu.
 */
public class SlidingMenu extends RelativeLayout {
	/** setMode: the menu is at the left. */
	public static final int LEFT = 0;
	/** setTouchModeAbove: only a drag that starts at the screen edge opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** attachToActivity: the activity's content slides (the window decor stays). */
	public static final int SLIDING_CONTENT = 1;

	private static final int ANIMATION_TIME = 250;
	/** Width of the edge that opens the menu in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;

	/**
	 * Kept INVISIBLE while the content covers it, and added first so the content layer draws above
	 * it.
	 */
	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private boolean mMenuShowing;

	private final int mTouchSlop;
	private final int mMargin;
	private float mDownX, mDownY;
	private float mStartTranslation;
	private boolean mTracking;
	private boolean mDragging;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mAbove = new FrameLayout(context);
		addView(mAbove, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The edge width in pixels: 48 dp at density 3 gives 144 px.
		mMargin = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * LEFT puts the menu at the left; any other mode puts it at the right.
	 */
	public void setMode(int mode) {
		mMode = mode;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mBehind.getLayoutParams();
		// Both rules are set each time so a mode switch also removes the other side's alignment.
		lp.addRule(ALIGN_PARENT_LEFT, mode == LEFT ? TRUE : 0);
		lp.addRule(ALIGN_PARENT_RIGHT, mode == LEFT ? 0 : TRUE);
		mBehind.setLayoutParams(lp);
	}

	/**
	 * TOUCHMODE_MARGIN opens the menu only from the screen edge; any other mode from anywhere on
	 * the content.
	 */
	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	/**
	 * The width of the content left in sight when the menu shows.
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	/**
	 * Takes the activity's layout (set with setContentView before) as this view's content and
	 * puts this view in its place. Only SLIDING_CONTENT is used.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		// Only the first child of the content frame is moved, so setContentView must have run
		// before.
		View content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		mAbove.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		// Clearing the listener drops the hide-on-end callback that an earlier showContent left on
		// the animator.
		mAbove.animate().translationX(menuTranslation()).setDuration(ANIMATION_TIME).setListener(null);
	}

	public void showContent() {
		mMenuShowing = false;
		mAbove.animate().translationX(0).setDuration(ANIMATION_TIME)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// A showMenu started before this slide ended leaves mMenuShowing true, so
						// the menu then stays visible.
						if (!mMenuShowing) {
							mBehind.setVisibility(View.INVISIBLE);
						}
					}
				});
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The menu is the width minus the behind offset, never below zero: a 1080 px wide view
		// with a 180 px offset gives a 900 px menu.
		mBehind.getLayoutParams().width = Math.max(0,
				MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A size change while the menu shows keeps the content beside the menu.
		if (mMenuShowing && !mDragging) {
			mAbove.setTranslationX(menuTranslation());
		}
	}

	/**
	 * Where the content sits while the menu shows: moved aside by the menu's width.
	 */
	private float menuTranslation() {
		int menuWidth = Math.max(0, getWidth() - mBehindOffset);
		// In that example the content moves 900 px right with the menu at the left, or 900 px left
		// with it at the right.
		return mMode == LEFT ? menuWidth : -menuWidth;
	}

	/**
	 * Whether a touch at x starts on the content (while the menu shows) or on the edge that opens
	 * the menu (while it is hidden).
	 */
	private boolean canTrack(float x) {
		float contentLeft = mAbove.getTranslationX();
		if (mMenuShowing) {
			// With the menu at the left the content starts at its translation (x >= 900 in the
			// example); at the right it ends at translation plus width (x <= 180).
			return mMode == LEFT ? x >= contentLeft : x <= contentLeft + getWidth();
		}
		if (mTouchModeAbove != TOUCHMODE_MARGIN) {
			return true;
		}
		// In margin mode only the strip of mMargin pixels on the menu's side starts a drag.
		return mMode == LEFT ? x <= mMargin : x >= getWidth() - mMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			mTracking = canTrack(mDownX);
			// While the menu shows, the content takes no touches: they close the menu.
			return mTracking && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			// Once startDrag reports a drag this view intercepts the gesture and the content's
			// children get a cancel.
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false when not tracking means this view gets no further events of that
			// gesture.
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				// The content follows the finger from where the drag began, clamped between 0
				// (closed) and the open translation: menu at the left, open at 900, a drag of -300
				// from 900 gives 600.
				float translation = mStartTranslation + ev.getX() - mDownX;
				float open = menuTranslation();
				translation = open > 0 ? Math.max(0, Math.min(open, translation))
						: Math.min(0, Math.max(open, translation));
				mAbove.setTranslationX(translation);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// The drag settles at the nearer end: 600 is past half of 900, so the menu opens;
				// 400 would close it.
				if (Math.abs(mAbove.getTranslationX()) > Math.abs(menuTranslation()) / 2) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mMenuShowing && mTracking) {
				showContent();
			}
			mTracking = false;
			return true;
		}
		return true;
	}

	private boolean startDrag(MotionEvent ev) {
		if (!mTracking || mDragging) {
			return mDragging;
		}
		float deltaX = ev.getX() - mDownX;
		// A drag starts only once the sideways move passes the touch slop and exceeds the vertical
		// move, so vertical scrolls stay with the content.
		if (Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			// Stopping a running slide and reading the current translation lets a drag pick up
			// mid-animation without a jump; the menu is shown because the content is about to
			// uncover it.
			mAbove.animate().cancel();
			mStartTranslation = mAbove.getTranslationX();
			mBehind.setVisibility(View.VISIBLE);
		}
		return mDragging;
	}
}
