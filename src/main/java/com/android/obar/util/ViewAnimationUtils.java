/*
 * Singleton that holds view animations: a card-flip between two views around the Y axis, with or
 * without a refresh callback, and a repeating scale-and-fade pulse. getInstance stores the given
 * context in a static field on every call and returns the one instance created by a holder class.
 * The flip rotates the outgoing view from 0 to -90 degrees; when that ends the view is hidden and
 * the incoming view turns from 90 to 0, so the pair looks like one card turning. The interpolators
 * are instance fields shared by all calls.
 */
package com.android.obar.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class ViewAnimationUtils {

    /**
     * Replaced on each getInstance call; read only by photoState.
     */
    private static Context mContext;
    private Interpolator accelerator = new AccelerateInterpolator();
    private Interpolator decelerator = new DecelerateInterpolator();
    private Interpolator cyclelerator = new CycleInterpolator(45);
    private Interpolator adlerator = new AccelerateDecelerateInterpolator();
    private Interpolator linearlerator = new LinearInterpolator();
    /**
     * Screen width at index 0 and height at index 1, filled by photoState.
     */
    private int[] size = new int[2];

    private ViewAnimationUtils() {

    }

    /**
     * Needs getInstance to have run first, since mContext is set only there.
     */
    private void photoState() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        size[0] = display.getWidth();
        size[1] = display.getHeight();
    }

    /**
     * 两个View之间转动，转出结束前100毫秒回调刷新界面。
     */
    public void OutToInsertStart(final View inview, final View outview, float outtime, float intime, final ViewChanage callback) {
        // The incoming view starts edge-on at 90 degrees and turns to face the user.
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(inview, "rotationY", 90f, 0f);
        final ObjectAnimator anim3 = ObjectAnimator
                .ofFloat(outview, "rotationY", 0f, -90f);
        // Durations are truncated from float to whole milliseconds, e.g. 300.9 becomes 300.
        anim3.setDuration((int) outtime);
        anim3.setInterpolator(decelerator);
        anim2.setDuration((int) intime);
        anim2.setInterpolator(decelerator);
        // The callback runs on the UI thread, through the out-view's queue. An outtime below 100
        // gives a negative delay, so it runs at once.
        outview.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.dofresh();
            }
        }, (long) outtime - 100);
        anim3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after cancel, so a cancelled out-rotation still swaps
                // the views; the visibility check makes the swap happen only while the out view is
                // still shown.
                if (outview.getVisibility() == View.VISIBLE) {
                    outview.setVisibility(View.GONE);
                    // The in-rotation starts in the same callback that shows the in view, so the
                    // view appears already at its 90 degree start angle.
                    anim2.start();
                    inview.setVisibility(View.VISIBLE);
                }
            }
        });
        anim3.start();
    }

    /**
     * 两个View之间之间的转动,没有回调。
     */
    public void OutToInsertStartUnBack(final View inview, final View outview, float outtime, float intime) {
        // Same flip as OutToInsertStart, but with no delayed refresh.
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(inview, "rotationY", 90f, 0f);
        final ObjectAnimator anim3 = ObjectAnimator
                .ofFloat(outview, "rotationY", 0f, -90f);
        anim3.setDuration((int) outtime);
        anim3.setInterpolator(decelerator);
        anim2.setDuration((int) intime);
        anim2.setInterpolator(decelerator);
        anim3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (outview.getVisibility() == View.VISIBLE) {
                    outview.setVisibility(View.GONE);
                    anim2.start();
                    inview.setVisibility(View.VISIBLE);
                }
            }
        });
        anim3.start();
    }

    /**
     * 视图循环播放缩放及透明度动画。
     */
    public void NearToFarStartAnimation(final View view, float time) {
        // Both animators feed the view through the update listeners below. Each frame, the scale
        // value 0.1 to 1 is written to alpha and both scale axes, and the alpha value 1 to 0 also
        // writes alpha, so whichever listener runs last in a frame decides the visible alpha.
        ObjectAnimator ScaleAnima = ObjectAnimator.ofFloat(view, "", 0.1f, 1.0f);
        ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(view, "", 1.0f, 0.0f);
        ScaleAnima.setDuration((long) time);
        // These run until cancelled, but no reference to them is kept.
        ScaleAnima.setRepeatCount(ValueAnimator.INFINITE);
        ScaleAnima.start();
        alphaAnima.setDuration((long) time);
        alphaAnima.setRepeatCount(ValueAnimator.INFINITE);
        alphaAnima.start();
        ScaleAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat animators hand back a boxed Float, so this cast is the expected type.
                float anima = (Float) animation.getAnimatedValue();
                view.setAlpha(anima);
                view.setScaleX(anima);
                view.setScaleY(anima);
            }
        });
        alphaAnima.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float anima = (Float) animation.getAnimatedValue();
                view.setAlpha(anima);
            }
        });
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily; the
     * JVM's class initialization makes that creation happen once even with concurrent callers.
     */
    public static ViewAnimationUtils getInstance(Context context) {
        mContext = context;
        return ViewAnimationUtilsInstance.instance;
    }

    private static class ViewAnimationUtilsInstance {
        private static final ViewAnimationUtils instance = new ViewAnimationUtils();
    }

    /**
     * Called by OutToInsertStart shortly before the out-rotation ends, so the caller can refresh
     * content while the views turn.
     */
    public interface ViewChanage {
        public void dofresh();
    }

}
