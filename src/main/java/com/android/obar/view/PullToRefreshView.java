/*
 * Turns vertical drags on its first child into pull-to-refresh gestures by scrolling this layout,
 * not the child. onInterceptTouchEvent watches moves and takes over the touch once startPull
 * accepts a direction. onTouchEvent then follows the finger, and on release either springs back or
 * holds the gap at mThreshold, sets mRefreshing and calls the listener. mRefreshing blocks new
 * pulls until a completion call resets the scroll, and dispatchDraw paints a hint into the gap
 * based on the current scroll offset.
 */
package com.android.obar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical container around a list or scroll view. Pulling down while the content is at its
 * top calls the header listener; pulling up while it is at its end calls the footer listener.
 * The pulled gap stays open until onHeaderRefreshComplete() or onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	/**
	 * The system touch slop in pixels; smaller moves never start a pull, so taps and slight jitter
	 * still reach the child.
	 */
	private final int mTouchSlop;
	/** How far (px) the content must be pulled before a release refreshes. */
	private final int mThreshold;
	private final Paint mTextPaint;
	/**
	 * The y position of the last down event; both touch handlers measure the drag from it.
	 */
	private float mDownY;
	/**
	 * The direction of the current pull; only startPull sets it, and it is reset on up or cancel.
	 */
	private int mPull = PULL_NONE;
	/**
	 * True from a release past the threshold until a completion method is called.
	 */
	private boolean mRefreshing;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;
		// 60 dp in pixels; on a density-3 screen this is 180 px, which takes a 360 px drag to
		// reach because the content follows the finger at half speed.
		mThreshold = (int) (60 * density);
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.GRAY);
		mTextPaint.setTextSize(14 * density);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public void onHeaderRefreshComplete() {
		// Both completion methods clear the flag and scroll back to zero, whichever direction the
		// pull was in.
		mRefreshing = false;
		scrollTo(0, 0);
	}

	public void onFooterRefreshComplete() {
		mRefreshing = false;
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true once a pull starts takes the touch away from the child, so later
			// moves and the release arrive in onTouchEvent.
			return startPull(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// mDownY was recorded on the down event by onInterceptTouchEvent, which runs before this
		// handler.
		float deltaY = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child takes the touch (e.g. an empty list): keep following it.
			return true;
		case MotionEvent.ACTION_MOVE:
			// When the touch came straight here, a pull can still start on a later move; until
			// then moves are consumed and nothing scrolls.
			if (mPull == PULL_NONE && !startPull(deltaY)) {
				return true;
			}
			// The content follows the finger at half speed, and only in the pulled direction.
			if (mPull == PULL_DOWN) {
				// A negative scroll opens space above the content. Example: a 200 px downward drag
				// scrolls to -100, and dragging back above the starting point stops at 0 instead
				// of scrolling the other way.
				scrollTo(0, -(int) (Math.max(deltaY, 0) / 2));
			} else {
				scrollTo(0, (int) (Math.max(-deltaY, 0) / 2));
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The direction is saved and cleared first, so every exit below leaves no pull active.
			int pull = mPull;
			mPull = PULL_NONE;
			if (pull == PULL_NONE) {
				return true;
			}
			// If the pull falls short of the threshold, the gap just closes and no listener runs.
			if (Math.abs(getScrollY()) < mThreshold) {
				scrollTo(0, 0);
				return true;
			}
			mRefreshing = true;
			if (pull == PULL_DOWN) {
				// The gap stays open at exactly the threshold height while the listener works.
				scrollTo(0, -mThreshold);
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else {
				scrollTo(0, mThreshold);
				mOnFooterRefreshListener.onFooterRefresh(this);
			}
			return true;
		}
		return true;
	}

	/**
	 * Starts a pull once the finger has moved past the touch slop in a direction that has a
	 * listener and where the content cannot scroll any further.
	 */
	private boolean startPull(float deltaY) {
		// No new pull can start during a refresh, or when there is no content to test.
		if (mRefreshing || getChildCount() == 0) {
			return false;
		}
		View content = getChildAt(0);
		// canScrollVertically(-1) is false when the content is at its top, so pull-downs start
		// only there; pull-ups need the content to be at its end.
		if (deltaY > mTouchSlop && mOnHeaderRefreshListener != null
				&& !content.canScrollVertically(-1)) {
			mPull = PULL_DOWN;
		} else if (deltaY < -mTouchSlop && mOnFooterRefreshListener != null
				&& !content.canScrollVertically(1)) {
			mPull = PULL_UP;
		}
		return mPull != PULL_NONE;
	}

	/**
	 * Draws the hint text into the pulled gap.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int scrollY = getScrollY();
		if (scrollY == 0) {
			return;
		}
		String text;
		if (mRefreshing) {
			// A negative scroll is the header gap and a positive one the footer gap; the text
			// changes from hint to release prompt to in-progress as the state moves on.
			text = scrollY < 0 ? "正在刷新..." : "正在加载...";
		} else if (Math.abs(scrollY) >= mThreshold) {
			text = scrollY < 0 ? "松开后刷新" : "松开后加载";
		} else {
			text = scrollY < 0 ? "下拉刷新" : "上拉加载更多";
		}
		// The canvas is already shifted by the scroll; the gap is above 0 or below the height.
		float y = scrollY < 0 ? scrollY / 2f : getHeight() + scrollY / 2f;
		canvas.drawText(text, getWidth() / 2f, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
	}

	/**
	 * Called on the UI thread from the release event; the view is passed in so one listener can
	 * serve several views.
	 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
