/*
 * Shows a smile icon that plays a short burst when clicked: a selected version of the icon is
 * drawn over the normal one, grows outward and fades away. An AlphaAnimation drives the effect,
 * and onDraw advances it by hand, reading its value each frame and invalidating until it ends. The
 * click wrapper starts the effect before forwarding the click to the caller's listener.
 */
package com.evlerio.reader.ui.personal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class FeedSmileImageView extends ImageView {

    public FeedSmileImageView(Context context, AttributeSet attr) {
        super(context, attr);

        setImageResource(R.drawable.personal__feed_smile_count_view__icon);
    }

    /**
     * Non-null while the overlay should be drawn; a runnable posted after the animation ends
     * clears it.
     */
    private AlphaAnimation mAnimation = null;
    private Transformation mDrawingTransform = new Transformation();

    /**
     * The last sampled animation value, from 0 at start to 1 at end; it drives both the growth and
     * the fade.
     */
    private float mAlpha;
    private Drawable mAnimateDrawable = getResources().
            getDrawable(R.drawable.personal__feed_smile_count_view__icon_selected);

    private OnClickListener mOnClickListener;
    private boolean mOnClickAnimationEnable = true;

    public void setOnClickAnimationEnable(boolean enabled){
        mOnClickAnimationEnable = enabled;
    }

    /**
     * Wraps the given listener so each click first starts the effect (when enabled) and then
     * forwards the click; a null listener still gets the effect.
     */
    public void setOnClickListener(final OnClickListener l) {
        mOnClickListener = new OnClickListener() {
            public void onClick(View view) {
                if(mOnClickAnimationEnable){
                    startClickAnimation(null);
                }
                if (l != null) {
                    l.onClick(view);
                }
            }
        };
        super.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The animation is not attached to the view, so onDraw stamps its start time on the first
        // draw, samples it, and calls invalidate to keep frames coming until hasEnded.
        if (mAnimation != null && !mAnimation.hasEnded()) {
            long currentTime = AnimationUtils.currentAnimationTimeMillis();
            if(!mAnimation.hasStarted()){
                mAnimation.setStartTime(currentTime);
            }
            mAnimation.getTransformation(currentTime, mDrawingTransform);
            mAlpha = mDrawingTransform.getAlpha();
            invalidate();
        }

        // The overlay is still drawn after the animation ends, until mAnimation is cleared. With
        // fill-after the value stays at 1, so the overlay is fully transparent by then.
        if (mAnimation != null) {
            final int selectedIconWidth = mAnimateDrawable.getIntrinsicWidth();
            final int selectedIconHeight = mAnimateDrawable.getIntrinsicHeight();

            final int selectedIconLeft = getPaddingLeft();
            // Example: height 100, no padding and a 40x40 icon give top 30. At value 0.5 the
            // offset is 15, so the bounds grow to (left-15, 15, left+55, 85) and the drawable
            // alpha is 255 - 128 = 127.
            final int selectedIconTop = (getHeight() - (getPaddingTop() + getPaddingBottom() + selectedIconHeight)) / 2;

            final int offset = Math.round(mAlpha * selectedIconTop);

            Rect area = new Rect(selectedIconLeft - offset,
                                 selectedIconTop - offset,
                                 selectedIconLeft + selectedIconWidth + offset,
                                 selectedIconTop + selectedIconHeight + offset);
            mAnimateDrawable.setAlpha(255 - Math.round(mAlpha * 255.0f));
            mAnimateDrawable.setBounds(area);
            mAnimateDrawable.draw(canvas);
            mAnimateDrawable.setAlpha(255);
        }
    }

    /**
     * Each call replaces mAnimation with a fresh 0-to-1 animation, so a second click restarts the
     * effect from the beginning.
     */
    private void startClickAnimation(final Runnable callback) {
        mAnimation = new AlphaAnimation(0.0f, 1.0f);
        mAnimation.setDuration(UiUtils.getScaledDuration(0));
        mAnimation.setFillAfter(true);
        mAnimation.setFillEnabled(true);
        mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // onAnimationEnd can fire inside getTransformation during onDraw. Posting the
                // clear keeps mAnimation non-null for the rest of that draw.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mAnimation = null;
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        // Forces a draw so that onDraw picks up the new animation and starts it.
        invalidate();
    }

}
