/*
 * Frame layout that fades its first child in, then hides itself after a delay and runs a dismiss
 * callback. showView starts the fade-in, and when that ends a Timer is scheduled whose task posts
 * requestDismiss(false) to the UI thread. requestDismiss cancels the timer and then either hides
 * at once or fades the child out first. The view needs at least one child before it is shown or
 * dismissed, since getChildAt(0) is used.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AutoDismissView extends FrameLayout {

    private TimerTask mTimerTask;
    private Timer mTimer;

    private final Runnable mDismissRunnable;

    /**
     * Set while the fade-out runs so a repeated request does not start a second fade. dismiss
     * resets it only when a dismiss callback exists.
     */
    private boolean mDismissing = false;

    public AutoDismissView(Context context, Runnable dismissRunnable) {
        super(context);
        mDismissRunnable = dismissRunnable;
    }

    /**
     * 展示view
     *
     * @param time 自动dismiss的时间
     */
    public void showView(long time) {
        showView(time, null);
    }

    /**
     * 展示view
     *
     * @param time        自动dismiss的时间
     * @param showRunnable view动画完成后执行
     */
    public void showView(long time, Runnable showRunnable) {
        animateAlphaView(this, 0, 1, new Runnable() {
            @Override
            public void run() {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's background thread, so the dismiss is
                        // posted back to the view's thread.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                requestDismiss(false);
                            }
                        });
                    }
                };
                mTimer = new Timer();

                getChildAt(0).clearAnimation();

                // time is a delay in milliseconds, counted from the end of the fade-in rather than
                // from the showView call.
                mTimer.schedule(mTimerTask, time);
                if (showRunnable != null)
                    showRunnable.run();
            }
        });
    }

    /**
     * 隐藏view
     *
     * @param force true强制隐藏, false代表执行动画后隐藏
     */
    public void requestDismiss(boolean force) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (force) {
            dismiss();
        } else {
            if (mDismissing) {
                return;
            }

            mDismissing = true;
            animateAlphaView(getChildAt(0), 1, 0, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }


    private void dismiss() {
        clearAnimation();
        getChildAt(0).clearAnimation();

        // INVISIBLE hides the view but keeps its space in the layout.
        setVisibility(INVISIBLE);

        if (mDismissRunnable != null) {
            mDismissRunnable.run();
            mDismissing = false;
        }
    }

    /**
     * Fades the first child between the given alphas over UiUtils.getScaledDuration(2). fillAfter
     * keeps the final alpha after the animation ends, and r is posted so it runs after the
     * listener returns.
     */
    private void animateAlphaView(final View target, int fromAlpha, int toAlpha, final Runnable r) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(UiUtils.getScaledDuration(2));
        getChildAt(0).startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (r != null)
                    post(r);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
