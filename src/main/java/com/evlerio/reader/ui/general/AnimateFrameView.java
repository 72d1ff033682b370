/*
 * Holds a fade level for a frame layout. toShow and toHide start an AlphaAnimation from the
 * current level toward 1 or 0. A caller polls needReDraw on each frame to advance it and reads the
 * level from getAnimateRate. The force methods jump to an end level and drop any running
 * animation.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;

public class AnimateFrameView extends FrameLayout {
    private float mAlpha = 1.0f;
    private boolean mToShow = true;

    private android.view.animation.AlphaAnimation mAnimation;
    private Transformation mDrawingTransform = new Transformation();

    public AnimateFrameView(Context context) {
        super(context);
        // Lets invalidate() lead to drawing this layout, which FrameLayout otherwise skips.
        setWillNotDraw(false);
    }

    public void toShow() {
        if (!mToShow) {
            mToShow = true;
            mAnimation = new AlphaAnimation(mAlpha, 1.0f);
            // Duration matches the distance left: from level 0.4, fading in takes 0.6 of the
            // scaled base duration.
            mAnimation.setDuration(Math.round((1 - mAlpha) * UiUtils.getScaledDuration(0)));
            invalidate();
        }
    }

    public void toHide() {
        if (mToShow) {
            mToShow = false;
            mAnimation = new AlphaAnimation(mAlpha, 0.0f);
            mAnimation.setDuration(Math.round(mAlpha * UiUtils.getScaledDuration(0)));
            invalidate();
        }
    }

    public void forceHide() {
        mAlpha = 0.0f;
        mToShow = false;
        mAnimation = null;

        invalidate();
    }

    public void forceShow() {
        mAlpha = 1.0f;
        mToShow = true;
        mAnimation = null;

        invalidate();
    }

    public float getAnimateRate() {
        return mAlpha;
    }


    public boolean needReDraw() {
        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        // Starts the clock on the first poll and copies the sampled alpha into mAlpha. Returns
        // true up to and including the call that reaches the end, then false afterwards or when no
        // animation is set.
        if (mAnimation != null && !mAnimation.hasEnded()) {
            if (!mAnimation.hasStarted()) {
                mAnimation.setStartTime(currentTime);
            }
            mAnimation.getTransformation(currentTime, mDrawingTransform);
            mAlpha = mDrawingTransform.getAlpha();
            return true;
        }
        return false;
    }
}
