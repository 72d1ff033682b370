/*
 * A FrameLayout that animates its visible area from its old frame to its new one when a layout is
 * requested while it is attached. requestLayout records the current frame and creates an animation
 * whose alpha serves only as progress from 0 to 1. Each draw turns that progress into
 * mDrawingBounds, and both the wrapped background and the child clip use those bounds.
 */
package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.evlerio.core.sys.MainThread;

public class ExtendView extends FrameLayout {

    private final Rect mDrawingBounds = new Rect();
    private final Rect mExtendFrom = new Rect();
    private Animation mExtendAnim = null;
    private Drawable mBackground;

    public ExtendView(Context context) {
        this(context, null);
    }

    public ExtendView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip draw by default, and draw must run for the animation to advance.
        setWillNotDraw(false);
    }

    /**
     * Returns the unwrapped drawable, not the InsetDrawable handed to the superclass.
     */
    @Override
    public Drawable getBackground() {
        return mBackground;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (mBackground != background) {
            mBackground = background;

            setupBackground();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The animation is started on the first draw, which ties its clock to getDrawingTime;
        // later frames invalidate only the current bounds until it ends.
        if (mExtendAnim != null) {
            if (!mExtendAnim.hasStarted()) {
                mExtendAnim.start();

                invalidate();
            } else if (!mExtendAnim.hasEnded()) {
                invalidate(mDrawingBounds);
            }

            Transformation t = UiUtils.tempTransformations.acquire();

            mExtendAnim.getTransformation(getDrawingTime(), t);

            // Each edge moves from the old frame (parent coordinates) toward the current one, then
            // is shifted into local coordinates; for example, old bottom 50, new bottom 150, top 0
            // and alpha 0.5 give a bottom of 100.
            mDrawingBounds.left = Math.round(mExtendFrom.left + (getLeft() - mExtendFrom.left) * t.getAlpha() - getLeft());
            mDrawingBounds.top = Math.round(mExtendFrom.top + (getTop() - mExtendFrom.top) * t.getAlpha() - getTop());
            mDrawingBounds.right = Math.round(mExtendFrom.right + (getRight() - mExtendFrom.right) * t.getAlpha() - getLeft());
            mDrawingBounds.bottom = Math.round(mExtendFrom.bottom + (getBottom() - mExtendFrom.bottom) * t.getAlpha() - getTop());

            UiUtils.tempTransformations.release(t);
        } else {
            mDrawingBounds.set(0, 0, getWidth(), getHeight());
        }

        super.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Children are clipped to the animated bounds inset by padding, so content outside the
        // growing or shrinking area is not drawn.
        canvas.save();
        canvas.clipRect(
                mDrawingBounds.left + getPaddingLeft(),
                mDrawingBounds.top + getPaddingTop(),
                mDrawingBounds.right - getPaddingRight(),
                mDrawingBounds.bottom - getPaddingBottom());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    public void requestLayout() {
        // A new animation starts only when none is running, the view is attached, and neither it
        // nor its parent already has a layout pending, so repeated requests within one pass share
        // one animation.
        if (mExtendAnim == null &&
                getWindowToken() != null && !isLayoutRequested() &&
                !getParent().isLayoutRequested()) {
            AlphaAnimation transition = new AlphaAnimation(0, 1);
            // initialize must be called before getTransformation; the sizes are zero because only
            // the alpha is read.
            transition.initialize(0, 0, 0, 0);
            transition.setDuration(UiUtils.getScaledDuration(0));

            mExtendFrom.set(getLeft(), getTop(), getRight(), getBottom());
            mExtendAnim = transition;
            mExtendAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // mExtendAnim stays set until the runnable runs, so requestLayout cannot start
                // another animation in the meantime.
                public void onAnimationEnd(Animation animation) {
                    MainThread.runLater(new Runnable() {
                        public void run() {
                            mExtendAnim = null;
                        }
                    });
                }
            });
        }

        super.requestLayout();
    }

    private void setupBackground() {
        if (mBackground == null) {
            super.setBackgroundDrawable(null);
        } else {
            // The wrapper ignores its own bounds and draws the real background at mDrawingBounds,
            // so the background follows the animation.
            super.setBackgroundDrawable(new InsetDrawable(mBackground, 0) {
                @Override
                public void draw(Canvas canvas) {
                    mBackground.setBounds(mDrawingBounds);
                    mBackground.draw(canvas);
                }
            });
        }
    }
}
