/*
 * AutoDismissView that, once faded in, shakes its first child vertically by one pixel and repeats
 * the shake every second while the view stays visible. requestDismiss removes the pending repeat
 * before the base dismissal starts, so no shake runs once hiding has begun.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

import com.evlerio.core.ui.UiUtils;

public class GuideView extends AutoDismissView {

    private final int mShakeRadius = 1;

    private final int mShakeDelayTime = 1000;

    /**
     * animateShakeView re-posts this callback each time, so the loop stops only when the view is
     * no longer VISIBLE or the callback is removed.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE) {
                shakeView();
            }
        }
    };

    public GuideView(Context context, Runnable dismissRunnable) {
        super(context, dismissRunnable);
    }

    @Override
    public void showView(long time) {
        super.showView(time, new Runnable() {
            @Override
            public void run() {
                shakeView();
            }
        });
    }

    @Override
    public void requestDismiss(boolean force) {
        removeCallbacks(mRunnable);
        super.requestDismiss(force);
    }

    private void shakeView() {
        animateShakeView(getChildAt(0), 0, 0, 0 - mShakeRadius, mShakeRadius);
    }

    private void animateShakeView(final View target, int fromX, int toX, int fromY, int toY) {
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        translateAnimation.setFillAfter(false);
        translateAnimation.setDuration(UiUtils.getScaledDuration(0));
        // CycleInterpolator(1) runs one sine cycle, so the child swings through the range and ends
        // back at its start. With fillAfter false, no offset is left behind.
        translateAnimation.setInterpolator(new CycleInterpolator(1));

        target.startAnimation(translateAnimation);
        postDelayed(mRunnable, mShakeDelayTime);
    }
}
