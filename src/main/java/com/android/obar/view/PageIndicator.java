package com.android.obar.view;

import android.support.v4.view.ViewPager;

/**
 * Implementations are also page change listeners, so they can receive the pager's events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/*
	 * Bind the indicator to a ViewPager.
	 */
	public void setViewPager(ViewPager view);

	/*
	 * Bind the indicator to a ViewPager.
	 */
	public void setViewPager(ViewPager view, int initialPosition);

	/*
	 * Set the current page of both the ViewPager and indicator.
	 * 
	 * @param item
	 */
	public void setCurrentItem(int item);

	/*
	 * Set a page change listener which will receive forwarded events.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/*
	 * Notify the indicator that the fragment list has changed.
	 */
	public void notifyDataSetChanged();

}
