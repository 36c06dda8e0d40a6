/*
 * Turns horizontal swipes on ListView rows into open, close and dismiss animations of each row's
 * front view, and routes taps to a SwipeListViewListener. dispatchTouchEvent sees every gesture
 * before the list does: the down event records the row and closes any other open row, a move past
 * the touch slop either starts a swipe, which cancels the list's own handling, or leaves the
 * gesture to the list as a scroll or press, and the up event settles the row through openAnimate,
 * closeAnimate or dismiss. openedPosition is the one open state shared by these methods, the
 * long-press runnable, the adapter observer and the recycler listener; animation end callbacks
 * compare it with their position so a later open or close wins over an earlier one.
 */
package com.android.obar.swipelistview.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.obar.R;

/**
 * A ListView whose rows open to the left with a horizontal swipe. A swipeable row holds a front
 * view with id R.id.swipe_front (the row's visible content, with an opaque background) and, under
 * it, a back view with id R.id.swipe_back (e.g. a delete button at the right). The back view is
 * made invisible while its row is closed. At most one row is open; touching another row closes it.
 * Taps go to the listener: onClickFrontView on a closed row, onClickBackView on the revealed back
 * view (whose own buttons get the click as well); a tap on the front of an open row closes it.
 */
public class SwipeListView extends ListView {
	/** Swipe modes (setSwipeMode): both directions, or left only. Rows only open to the left. */
	private static final int SWIPE_MODE_BOTH = 1;
	/**
	 * Any other mode value, such as one returned by onChangeSwipeMode, lets the row not swipe at
	 * all.
	 */
	private static final int SWIPE_MODE_LEFT = 3;
	/** onChangeSwipeMode returns this to keep the list's swipe mode for the row. */
	private static final int SWIPE_MODE_DEFAULT = -1;
	/** Swipe action (setSwipeActionLeft): 0 reveals the back view, 1 dismisses the row. */
	private static final int SWIPE_ACTION_DISMISS = 1;

	private SwipeListViewListener swipeListViewListener = new BaseSwipeListViewListener();
	private int swipeMode = SWIPE_MODE_BOTH;
	/**
	 * 0, the default, opens the row; SWIPE_ACTION_DISMISS removes it when the swipe passes half
	 * the row width.
	 */
	private int swipeActionLeft;
	/** The width of the front view that stays visible when a row is open to the left. */
	private float offsetLeft;
	/** 0 means the system's short animation time. */
	private long animationTime;
	/**
	 * When true, holding a swipeable row for the long-press timeout toggles it open or closed.
	 */
	private boolean swipeOpenOnLongPress = true;
	private final int touchSlop;

	/**
	 * Adapter position of the one open row, or INVALID_POSITION; cleared on any data change since
	 * positions may no longer match.
	 */
	private int openedPosition = INVALID_POSITION;
	/**
	 * Kept to unregister the observer from the previous adapter when a new one is set.
	 */
	private ListAdapter observedAdapter;

	// The gesture in progress
	private float downX, downY;
	/**
	 * Set on each down event and read by later events of the same gesture; downFront is null for
	 * rows without a front view, which then never swipe.
	 */
	private int downPosition = INVALID_POSITION;
	private View downRow;
	private View downFront;
	private int downMode;
	/**
	 * tapping lasts until the finger passes the touch slop, swiping marks a row swipe, and
	 * longPressed marks that the long-press toggle ran, after which moves and the up event are
	 * swallowed.
	 */
	private boolean tapping;
	private boolean swiping;
	private boolean longPressed;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			openedPosition = INVALID_POSITION;
			swipeListViewListener.onListChanged();
		}

		@Override
		public void onInvalidated() {
			openedPosition = INVALID_POSITION;
			swipeListViewListener.onListChanged();
		}
	};

	private final Runnable longPressToggle = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			tapping = false;
			if (downPosition == openedPosition) {
				closeAnimate(downPosition);
			} else {
				openAnimate(downPosition);
			}
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A row leaving the screen is put back closed, so a recycled view never shows another
		// row's open state.
		setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				View front = view.findViewById(R.id.swipe_front);
				if (front != null && front.getTranslationX() != 0) {
					openedPosition = INVALID_POSITION;
				}
				resetRow(view);
			}
		});
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		super.setAdapter(adapter);
		observedAdapter = adapter;
		openedPosition = INVALID_POSITION;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	/**
	 * Slides the row at position back over its back view.
	 */
	public void closeAnimate(final int position) {
		// Clearing openedPosition before the slide lets the end callback see the row as closed; if
		// the row is opened again meanwhile, the callback leaves the back view visible and reports
		// nothing.
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		}
		swipeListViewListener.onStartClose(position, false);
		View row = rowAt(position);
		View front = row == null ? null : row.findViewById(R.id.swipe_front);
		// A row scrolled off screen has no view to animate, so the close is reported at once.
		if (front == null) {
			swipeListViewListener.onClosed(position, false);
			return;
		}
		final View back = row.findViewById(R.id.swipe_back);
		front.animate().translationX(0).setDuration(getAnimationTime())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (openedPosition != position) {
							if (back != null) {
								back.setVisibility(View.INVISIBLE);
							}
							swipeListViewListener.onClosed(position, false);
						}
					}
				});
	}

	/**
	 * Slides the row at position out of the list, then reports it to the listener's onDismiss,
	 * which removes the item from the data.
	 */
	public void dismiss(final int position) {
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		} else if (openedPosition > position) {
			openedPosition--;
		}
		final View row = rowAt(position);
		if (row == null) {
			swipeListViewListener.onDismiss(new int[] { position });
			return;
		}
		row.animate().translationX(-row.getWidth()).alpha(0).setDuration(getAnimationTime())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Clearing the listener and resetting the row puts the view back in place
						// and opaque before the data changes and it is reused.
						row.animate().setListener(null);
						resetRow(row);
						swipeListViewListener.onDismiss(new int[] { position });
					}
				});
	}

	private void openAnimate(final int position) {
		View row = rowAt(position);
		View front = row == null ? null : row.findViewById(R.id.swipe_front);
		if (front == null) {
			return;
		}
		// Set before the slide so the end callback can tell whether a close or another open
		// replaced it.
		openedPosition = position;
		swipeListViewListener.onStartOpen(position, swipeActionLeft, false);
		View back = row.findViewById(R.id.swipe_back);
		if (back != null) {
			back.setVisibility(View.VISIBLE);
		}
		// The front slides left by openDistance: a 1080 px row with offsetLeft 200 moves 880 px,
		// leaving 200 px of the front in sight.
		front.animate().translationX(-openDistance(row)).setDuration(getAnimationTime())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						if (openedPosition == position) {
							swipeListViewListener.onOpened(position, false);
						}
					}
				});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			swiping = false;
			longPressed = false;
			downPosition = pointToPosition((int) x, (int) y);
			downRow = rowAt(downPosition);
			downFront = downRow == null ? null : downRow.findViewById(R.id.swipe_front);
			tapping = downRow != null;
			if (openedPosition != INVALID_POSITION && openedPosition != downPosition) {
				closeAnimate(openedPosition);
			}
			if (downFront != null) {
				// The listener may pick a mode per row; -1 keeps swipeMode.
				int mode = swipeListViewListener.onChangeSwipeMode(downPosition);
				downMode = mode == SWIPE_MODE_DEFAULT ? swipeMode : mode;
				// The back view of a closed row must not take touches through the front view.
				View back = downRow.findViewById(R.id.swipe_back);
				if (back != null && downPosition != openedPosition) {
					back.setVisibility(View.INVISIBLE);
				}
				if (swipeOpenOnLongPress) {
					// Only rows with a front view get the long-press toggle; a move past the slop,
					// the up event or a cancel removes it.
					postDelayed(longPressToggle, ViewConfiguration.getLongPressTimeout());
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = x - downX;
			if (tapping && (Math.abs(deltaX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
				tapping = false;
				removeCallbacks(longPressToggle);
				// An open row may also be dragged right to close it; a closed row only starts a
				// swipe leftwards.
				boolean opened = downPosition == openedPosition;
				if (downFront != null && Math.abs(deltaX) > Math.abs(y - downY)
						&& (downMode == SWIPE_MODE_LEFT || downMode == SWIPE_MODE_BOTH)
						&& (deltaX < 0 || opened)) {
					swiping = true;
					downFront.animate().cancel();
					View back = downRow.findViewById(R.id.swipe_back);
					if (back != null) {
						back.setVisibility(View.VISIBLE);
					}
					// The list and the row stop tracking the touch: no scroll, press or click.
					cancelTouch(ev);
				}
			}
			if (swiping) {
				// The swipe starts from the row's resting place: an open row at -880 dragged 300
				// px right sits at -580; the front never goes right of 0 or further left than the
				// row's width.
				float start = downPosition == openedPosition ? -openDistance(downRow) : 0;
				float translation = Math.max(-downRow.getWidth(), Math.min(0, start + deltaX));
				downFront.setTranslationX(translation);
				swipeListViewListener.onMove(downPosition, translation);
				// Returning without calling super keeps the list from scrolling during a swipe.
				return true;
			}
			if (longPressed) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(longPressToggle);
			if (swiping) {
				swiping = false;
				float translation = downFront.getTranslationX();
				// With dismiss on, passing half the row width (540 of 1080 px) removes the row;
				// otherwise passing half the open distance (440 of 880) opens it, and anything
				// less closes it.
				if (swipeActionLeft == SWIPE_ACTION_DISMISS
						&& translation < -downRow.getWidth() / 2f) {
					dismiss(downPosition);
				} else if (translation < -openDistance(downRow) / 2) {
					openAnimate(downPosition);
				} else {
					closeAnimate(downPosition);
				}
				return true;
			}
			if (longPressed) {
				// After a long-press toggle the list gets a cancel instead of the up, so no click
				// follows.
				cancelTouch(ev);
				return true;
			}
			if (tapping) {
				if (downPosition != openedPosition) {
					// The event still goes on to super, so the front view gets its own click too.
					swipeListViewListener.onClickFrontView(downPosition);
				} else if (x >= downRow.getRight() - openDistance(downRow)) {
					swipeListViewListener.onClickBackView(downPosition);
				} else {
					closeAnimate(downPosition);
					cancelTouch(ev);
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPressToggle);
			if (swiping) {
				swiping = false;
				// A cancelled swipe puts the row back where it was before the gesture.
				if (downPosition == openedPosition) {
					openAnimate(downPosition);
				} else {
					closeAnimate(downPosition);
				}
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void cancelTouch(MotionEvent ev) {
		// A copy is sent so the caller's event keeps its own action; the copy is recycled after
		// use.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private View rowAt(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		// Adapter positions map to child indexes through the first visible position; an off-screen
		// row gives an index outside the children, for which getChildAt returns null.
		return getChildAt(position - getFirstVisiblePosition());
	}

	/**
	 * How far the front view moves left when its row opens.
	 */
	private float openDistance(View row) {
		return Math.max(0, row.getWidth() - offsetLeft);
	}

	private long getAnimationTime() {
		if (animationTime > 0) {
			return animationTime;
		}
		return getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	private void resetRow(View row) {
		// Undoes both a dismiss (row moved and faded) and an open (front moved, back visible), so
		// a reused view starts closed.
		row.animate().cancel();
		row.setTranslationX(0);
		row.setAlpha(1);
		View front = row.findViewById(R.id.swipe_front);
		if (front != null) {
			front.animate().cancel();
			front.setTranslationX(0);
		}
		View back = row.findViewById(R.id.swipe_back);
		if (back != null) {
			back.setVisibility(View.INVISIBLE);
		}
	}
}
