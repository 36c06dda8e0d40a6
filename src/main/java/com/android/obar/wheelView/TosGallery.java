/*
 * Turns a scroll offset in pixels into a set of child views. layoutItems recycles every child,
 * then asks the adapter for the items that overlap the wheel and lays each one out relative to the
 * slot. Touch moves change the offset directly through scrollOffsetTo. Fling and settle animations
 * run a Scroller that computeScroll reads on each frame until it finishes. When it finishes, the
 * offset is snapped to an item, wrapped back into range, and stored as the selected position. The
 * listener is then notified. mItemSize is measured lazily from item 0, and every position
 * calculation divides by it.
 */
package com.android.obar.wheelView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the adapter's views in a row or a column, scrolled by dragging and flinging.
 * When the wheel comes to rest, the item in the slot (the middle, with setSlotInCenter(true)) is
 * the selected item and the OnEndFlingListener is called. With setScrollCycle(true) the items
 * repeat endlessly. All items have the size of the first item's view.
 */
public class TosGallery extends AdapterView<SpinnerAdapter> {
	/** setOrientation: 0 lays the items out in a row, 1 in a column. */
	private static final int VERTICAL = 1;
	/** Items shown along the wheel when its size is not given. */
	private static final int DEFAULT_VISIBLE_ITEMS = 3;

	private SpinnerAdapter mAdapter;
	private int mOrientation;
	private boolean mScrollCycle;
	private boolean mSlotInCenter;
	private OnEndFlingListener mOnEndFlingListener;

	/**
	 * Stays within 0..count-1. It changes only on setSelection, on data changes and when a scroll
	 * finishes, not while dragging.
	 */
	private int mSelectedPosition;
	/** The scroll distance in pixels; item i is in the slot at i * mItemSize. */
	private int mOffset;
	private int mItemSize;
	/** The nearest item index (not wrapped) at the last layout, to click once per item passed. */
	private int mSlotIndex;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private float mDownCoord;
	private float mLastCoord;
	private boolean mDragging;
	/**
	 * True from the moment a fling or settle starts until computeScroll has stored the resting
	 * item. It keeps computeScroll from acting on frames that do not belong to an animation.
	 */
	private boolean mSettling;

	/** Views that left the wheel, by item view type, for the adapter to reuse. */
	private final SparseArray<List<View>> mRecycler = new SparseArray<List<View>>();
	/**
	 * Holds the item view type of each child at the same index as getChildAt, so recycleChildren
	 * can return each view to the correct scrap list. It must be added to exactly once per
	 * addViewInLayout.
	 */
	private final List<Integer> mChildTypes = new ArrayList<Integer>();

	/**
	 * Both data callbacks clamp the selection to the new count and rebuild the children on the
	 * next layout.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetToCount();
		}

		@Override
		public void onInvalidated() {
			resetToCount();
		}
	};

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		requestLayout();
	}

	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
	}

	public void setSlotInCenter(boolean slotInCenter) {
		mSlotInCenter = slotInCenter;
		requestLayout();
	}

	public void setOnEndFlingListener(OnEndFlingListener listener) {
		mOnEndFlingListener = listener;
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		removeAllViewsInLayout();
		mChildTypes.clear();
		mRecycler.clear();
		mItemSize = 0;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mSelectedPosition = 0;
		mOffset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (getChildAt(i).isSelected()) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Before the first layout mItemSize is still 0, so the offset becomes 0. layoutItems then
	 * recomputes it from mSelectedPosition once the item size is known.
	 */
	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		mSelectedPosition = position;
		mOffset = position * mItemSize;
		layoutItems();
		invalidate();
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	private int getItemCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	private boolean isVertical() {
		return mOrientation == VERTICAL;
	}

	/**
	 * After the data changes the selection stays where it was, or moves to the last item.
	 */
	private void resetToCount() {
		int count = getItemCount();
		mScroller.forceFinished(true);
		// An empty adapter gives min(pos, -1) = -1, which max turns into 0. A selection of 7 with
		// 5 items becomes 4.
		mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, count - 1));
		mOffset = mSelectedPosition * mItemSize;
		recycleChildren();
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The first item is measured only to size the wheel and is then recycled, so the first
		// layout can reuse it.
		if ((widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)
				&& getItemCount() > 0) {
			// Without a given size the wheel is one item across and three items along.
			View child = obtainView(0);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int itemWidth = child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
			int itemHeight = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			recycleView(child, mAdapter.getItemViewType(0));
			if (isVertical()) {
				// An item 40 px high in a vertical wheel with 5 px padding on each side asks for
				// 40 * 3 + 10 = 130 px of height. The width is one item plus padding.
				itemHeight = child.getMeasuredHeight() * DEFAULT_VISIBLE_ITEMS
						+ getPaddingTop() + getPaddingBottom();
			} else {
				itemWidth = child.getMeasuredWidth() * DEFAULT_VISIBLE_ITEMS
						+ getPaddingLeft() + getPaddingRight();
			}
			if (widthMode != MeasureSpec.EXACTLY) {
				width = widthMode == MeasureSpec.AT_MOST ? Math.min(itemWidth, width) : itemWidth;
			}
			if (heightMode != MeasureSpec.EXACTLY) {
				height = heightMode == MeasureSpec.AT_MOST ? Math.min(itemHeight, height) : itemHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
	}

	/**
	 * Puts the items that fall inside the wheel at the current scroll offset, the one nearest
	 * the slot marked selected.
	 */
	private void layoutItems() {
		recycleChildren();
		int count = getItemCount();
		if (count == 0 || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
		// Measured only once per adapter, and setAdapter resets it. Math.max keeps it at 1 or
		// more, because it is used as a divisor throughout.
		if (mItemSize == 0) {
			View child = obtainView(0);
			measureChild(child, childWidthSpec, childHeightSpec);
			mItemSize = Math.max(1, isVertical() ? child.getMeasuredHeight() : child.getMeasuredWidth());
			recycleView(child, mAdapter.getItemViewType(0));
			mOffset = mSelectedPosition * mItemSize;
		}
		int start = isVertical() ? getPaddingTop() : getPaddingLeft();
		int length = isVertical() ? getHeight() - getPaddingTop() - getPaddingBottom()
				: getWidth() - getPaddingLeft() - getPaddingRight();
		// With the slot centred, a 130 px long content area and 40 px items put the slot at start
		// + 45. Without centring, the slot is at the start.
		int slot = start + (mSlotInCenter ? (length - mItemSize) / 2 : 0);

		// Rounds to the closest item. Offset 250 with 100 px items gives round(2.5) = 3.
		int nearest = Math.round(mOffset / (float) mItemSize);
		if (nearest != mSlotIndex) {
			mSlotIndex = nearest;
			playSoundEffect(SoundEffectConstants.CLICK);
		}
		// first and last cover every index whose box overlaps the content area. Offset 0, slot 45
		// from the start, items 40 and length 130 give first = floor(-45 / 40) = -2 and last =
		// ceil(85 / 40) = 3.
		int first = (int) Math.floor((mOffset - (slot - start)) / (float) mItemSize);
		int last = (int) Math.ceil((mOffset + length - (slot - start)) / (float) mItemSize);
		for (int i = first; i <= last; i++) {
			// Negative indices wrap forward. With 5 items, i = -1 gives ((-1 % 5) + 5) % 5 = 4.
			// Without cycling, indices outside 0..count-1 are skipped, which leaves empty space
			// past the ends.
			int position = mScrollCycle ? ((i % count) + count) % count : i;
			if (position < 0 || position >= count) {
				continue;
			}
			View child = obtainView(position);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			addViewInLayout(child, -1, lp, true);
			mChildTypes.add(mAdapter.getItemViewType(position));
			measureChild(child, childWidthSpec, childHeightSpec);
			// Index i sits i items after the slot, moved back by the offset. With slot 45, i = 2,
			// items 40 and offset 80, the item starts at 45 + 80 - 80 = 45, which is in the slot.
			int itemStart = slot + i * mItemSize - mOffset;
			if (isVertical()) {
				int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()
						- child.getMeasuredWidth()) / 2;
				child.layout(left, itemStart, left + child.getMeasuredWidth(), itemStart + mItemSize);
			} else {
				int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()
						- child.getMeasuredHeight()) / 2;
				child.layout(itemStart, top, itemStart + mItemSize, top + child.getMeasuredHeight());
			}
			// Only the child at the nearest index is marked selected, and getSelectedView returns
			// that child.
			child.setSelected(i == nearest);
		}
	}

	/**
	 * Takes the most recently recycled view of the same type, if there is one, and passes it to
	 * the adapter as convertView.
	 */
	private View obtainView(int position) {
		List<View> scrap = mRecycler.get(mAdapter.getItemViewType(position));
		View convertView = null;
		if (scrap != null && !scrap.isEmpty()) {
			convertView = scrap.remove(scrap.size() - 1);
		}
		return mAdapter.getView(position, convertView, this);
	}

	private void recycleView(View view, int type) {
		List<View> scrap = mRecycler.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			mRecycler.put(type, scrap);
		}
		scrap.add(view);
	}

	private void recycleChildren() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			recycleView(getChildAt(i), mChildTypes.get(i));
		}
		mChildTypes.clear();
		removeAllViewsInLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is taken from the children whenever there are items, so the children never
		// receive touch events.
		return isEnabled() && getItemCount() > 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || getItemCount() == 0 || mItemSize == 0) {
			return false;
		}
		float coord = isVertical() ? ev.getY() : ev.getX();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownCoord = coord;
			mLastCoord = coord;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only after the finger moves past the touch slop. From then on, the
			// parent is asked to stop intercepting so that a scrolling parent cannot take the
			// gesture.
			if (!mDragging && Math.abs(coord - mDownCoord) > mTouchSlop) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (mDragging) {
				// Moving the finger up or left by d pixels increases the offset by d, which brings
				// later items toward the slot.
				scrollOffsetTo(mOffset + (int) (mLastCoord - coord));
				mLastCoord = coord;
			}
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			float velocity = isVertical() ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
			if (mDragging && Math.abs(velocity) > mMinimumVelocity) {
				// In a cycling wheel the bounds are half the int range, which leaves room for the
				// offset to move without overflowing. A non-cycling wheel stops at the first and
				// last items.
				int min = mScrollCycle ? Integer.MIN_VALUE / 2 : 0;
				int max = mScrollCycle ? Integer.MAX_VALUE / 2 : (getItemCount() - 1) * mItemSize;
				mScroller.fling(0, mOffset, 0, (int) -velocity, 0, 0, min, max);
				// The fling ends on an item.
				mScroller.setFinalY(Math.round(mScroller.getFinalY() / (float) mItemSize) * mItemSize);
				mSettling = true;
				invalidate();
			} else {
				settle();
			}
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			settle();
			releaseVelocityTracker();
			break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void scrollOffsetTo(int offset) {
		if (!mScrollCycle) {
			offset = Math.max(0, Math.min(offset, (getItemCount() - 1) * mItemSize));
		}
		mOffset = offset;
		layoutItems();
		invalidate();
	}

	/**
	 * Scrolls the nearest item into the slot.
	 */
	private void settle() {
		// Offset 130 with 100 px items scrolls by -30 to 100. At the rest position this is a
		// scroll of length zero.
		int target = Math.round(mOffset / (float) mItemSize) * mItemSize;
		mScroller.startScroll(0, mOffset, 0, target - mOffset);
		mSettling = true;
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (!mSettling) {
			return;
		}
		// If a touch-down has already force-finished the scroller, this returns false. The
		// finishing branch then runs at the current offset.
		if (mScroller.computeScrollOffset()) {
			scrollOffsetTo(mScroller.getCurrY());
			if (!mScroller.isFinished()) {
				postInvalidate();
				return;
			}
		}
		mSettling = false;
		int count = getItemCount();
		int index = Math.round(mOffset / (float) mItemSize);
		// With 5 items, a cycling wheel that rests at offset -200 gives index -2 and position ((-2
		// % 5) + 5) % 5 = 3, and the offset becomes 300.
		mSelectedPosition = mScrollCycle ? ((index % count) + count) % count : index;
		// The offset is brought back into the first round of items, so it cannot grow without end.
		mOffset = mSelectedPosition * mItemSize + (mOffset - index * mItemSize);
		// Set to the resting index so the layout below does not play a click.
		mSlotIndex = mSelectedPosition;
		layoutItems();
		// Called once per fling or settle, after mSelectedPosition already holds the resting item.
		if (mOnEndFlingListener != null) {
			mOnEndFlingListener.onEndFling(this);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
