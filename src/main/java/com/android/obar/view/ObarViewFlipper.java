package com.android.obar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.android.obar.R;

/**
 * Horizontal drags flip pages. Vertical drags are handed to the children.
 */
public class ObarViewFlipper extends ViewFlipper {
	
	/**
	 * Holds the down point, the latest move point and the distances from the down point.
	 * onTouchEvent measures from the same down point.
	 */
	private int downX = 0,downY = 0,nowX = 0,nowY = 0,datx = 0,daty = 0;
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
			downX = (int)ev.getX();
			downY = (int)ev.getY();
			intercept = super.onInterceptTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("onInterceptTouchEvent","ACTION_MOVE");
			nowX = (int)ev.getX();
			nowY = (int)ev.getY();
			datx = Math.abs(nowX - downX);
			daty = Math.abs(nowY - downY);
			Log.i("max", datx+";"+daty+";"+nowX+";"+downX);
			// Only a mostly horizontal move beyond the touch slop keeps the intercept. Any other
			// move, a tap's jitter or a vertical drag, defers to the superclass.
			if(datx <= daty || datx <= ViewConfiguration.get(mContext).getScaledTouchSlop()){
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
		case MotionEvent.ACTION_UP:
			Log.i("onInterceptTouchEvent","ACTION_UP");
			// Measures the drag where the finger lifts, so each drag flips one page at most. More
			// than 100 px to the right shows the previous page, and to the left the next page.
			nowX = (int)event.getX();
			datx = Math.abs(nowX - downX);
			if(datx > 100 && nowX > downX){
				this.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_in_left));
				this.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_out_right));
				this.showPrevious();
				break;
			}
			if(datx > 100 && nowX < downX){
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
