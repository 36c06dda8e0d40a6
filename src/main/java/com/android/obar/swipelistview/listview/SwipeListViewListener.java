/*
 * Callback contract through which a swipeable list reports item gestures and state changes to its
 * owner. It covers the start and end of opening and closing an item, with the direction of each.
 * It also covers live movement while dragging, clicks on an item's front or back view, choice mode
 * starting and ending, per-item choice changes, reaching the first or last item, and dismissal of
 * items. Each per-item callback identifies the item by its position in the list. The position
 * arrays in onDismiss hold the dismissed items.
 */
package com.android.obar.swipelistview.listview;

/**
 * SwipeListView listener
 */
public interface SwipeListViewListener {

	/**
	 * Asks the listener for a swipe mode for one position. What the returned int means is decided
	 * by the list that calls this method, not by this interface.
	 */
	int onChangeSwipeMode(int position);
	
	/**
	 * Called when open animation finishes
	 * 
	 * @param position
	 *            position of the opened item
	 * @param toRight
	 *            if should be open toRight
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * Called when close animation finishes
	 * 
	 * @param position
	 *            position of the closed item
	 * @param fromRight
	 *            if should be close fromRight
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * Called when the list changed
	 */
	void onListChanged();

	/**
	 * Called when user is moving the item
	 * 
	 * @param position
	 *            position of the item
	 * @param x
	 *            current position of the item
	 */
	void onMove(int position, float x);

	/**
	 * Called when start open item
	 * 
	 * @param position
	 *            position of the item
	 * @param action
	 *            current action
	 * @param right
	 *            to Right
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when start close item
	 * 
	 * @param position
	 *            position of the item
	 * @param right
	 *            to Right
	 */
	void onStartClose(int position, boolean right);

	/**
	 * Called when user choice changed of a item
	 * 
	 * @param position
	 *            position of the item changed
	 * @param selected
	 *            the choice state
	 */
	void onChoiceChanged(int position, boolean selected);

	/**
	 * Called when user clicked on item back
	 * 
	 * @param position
	 *            position of the item
	 */
	void onClickBackView(int position);

	/**
	 * Called when user clicked on item front
	 * 
	 * @param position
	 *            position of the item
	 */
	void onClickFrontView(int position);

	/**
	 * Called when user choice mode starts
	 */
	void onChoiceStarted();

	/**
	 * Called when user choice mode finishes
	 */
	void onChoiceEnded();

	/**
	 * Called when the first list item
	 */
	void onFirstListItem();

	/**
	 * Called when the last list item
	 */
	void onLastListItem();

	/**
	 * Called when dismiss the selected item
	 */
	void onDismiss(int[] reverseSortedPositions);

}
