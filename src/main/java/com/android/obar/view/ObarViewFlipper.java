package com.android.obar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.android.obar.R;

/**
 * Horizontal drags flip pages. Vertical drags are handed to the children.
 */
public class ObarViewFlipper extends ViewFlipper {
	
	/**
	 * Holds the down point, the latest move point and the distances from the down point.
	 * onTouchEvent reads these values too.
	 */
	private int scaleX = 0,scaleY = 0,nowX = 0,nowY = 0,datx = 0,daty = 0;
	private Context mContext;
	public ObarViewFlipper(Context context){
		super(context);
		mContext = context;
	}
	public ObarViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = true;
		Log.i("action", ev.getAction() + "");
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			Log.i("onInterceptTouchEvent","ACTION_DOWN");
			scaleX = (int)ev.getX();
			scaleY = (int)ev.getY();
			intercept = super.onInterceptTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("onInterceptTouchEvent","ACTION_MOVE");
			nowX = (int)ev.getX();
			nowY = (int)ev.getY();
			datx = Math.abs(nowX - scaleX);
			daty = Math.abs(nowY - scaleY);
			Log.i("max", datx+";"+daty+";"+nowX+";"+scaleX);
			// A mostly vertical move beyond 80 px defers to the superclass. Any other move keeps
			// the intercept.
			if(daty > datx && daty > 80){
				intercept = super.onInterceptTouchEvent(ev);
				break;
			}
			break;
		default:
			intercept = super.onInterceptTouchEvent(ev);
			break;
		}
		return intercept;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			Log.i("onInterceptTouchEvent","ACTION_DOWN");
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("onInterceptTouchEvent","ACTION_MOVE");
			// Uses the distances recorded during interception. More than 100 px to the right shows
			// the previous page, and to the left the next page.
			if(datx > 100 && nowX > scaleX){
				this.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left));
				this.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right));
				this.showPrevious();
				break;
			}
			if(datx > 100 && nowX < scaleX){
				this.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_right));
				this.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_out_left));
				this.showNext();
				break;
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
}
