/*
 * Floats a bubble (a content view plus an arrow) next to one or more rectangles. show stores the
 * rectangles and requests layout. The outer onLayout then places the bubble above the first
 * rectangle, below the last one, or in the middle when neither side has room. It also tells the
 * inner BubbleView which x its arrow should point at and which way the arrow faces. BubbleView
 * sizes itself to fit either arrow and draws the chosen one at that x, kept inside the shadow
 * insets. The bubble scales up from the arrow tip when attached or made visible; hide plays the
 * reverse and then posts a callback.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.ui.UiUtils;

import java.util.concurrent.Callable;

/**
 * mBubbleView is the only child added; its position comes from onLayout below, not from
 * FrameLayout's gravity rules.
 */
public class BubbleFloatingView extends FrameLayout {
    // UI
    private final BubbleView mBubbleView;

    // data
    private int          mAnimDuration     = 0;
    /**
     * Only the first and last entries are read: the bubble sits above the first or below the last.
     * Null until show succeeds, and while null the bubble is never laid out.
     */
    private RectF[]      mExcludedRects    = null;
    /**
     * Gap kept between the bubble and the rectangles; it also shrinks the space counted on each
     * side.
     */
    private int          mVerticalOffset   = 0;
    /**
     * When true, the rectangles are in screen coordinates and onLayout shifts them into this
     * view's coordinates.
     */
    private boolean      mRelativeToScreen = true;

    /**
     * This constructor leaves mAnimDuration at 0 until show or the one-argument constructor sets
     * it.
     */
    public BubbleFloatingView(Context context, AttributeSet attrs) {

        super(context, attrs);

        mBubbleView = new BubbleView(context);
        addView(mBubbleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public BubbleFloatingView(Context context) {
        this(context, null);
        // Runs after the two-argument constructor, so only views built from code get this default
        // duration.
        mAnimDuration = UiUtils.getScaledDuration(2);
    }

    /**
     * A resId of 0 is ignored and the current image stays.
     */
    public void setUpArrow(int resId) {
        mBubbleView.setUpArrow(resId);
    }

    public void setDownArrow(int resId) {
        mBubbleView.setDownArrow(resId);
    }

    /**
     * No layout is requested here, so the new offset applies at the next layout pass.
     */
    public void setVerticalOffset(int offset) {
        mVerticalOffset = offset;
    }

    /**
     * Returns null when the content container is empty or holds more than one child.
     */
    public View getCenterView() {
        return mBubbleView.getCenterView();
    }

    /**
     * These insets let the arrow overlap the content's shadow edge and keep the arrow away from
     * the shadowed sides.
     */
    public void setCenterViewShadow(int left, int top, int right, int bottom) {
        mBubbleView.setCenterViewShadow(left, top, right, bottom);
    }

    public void setCenterViewResource(int resId) {
        mBubbleView.setCenterViewResource(resId);
    }

    /**
     * Replaces any earlier content. A null params falls back to wrap_content in both directions.
     */
    public void setCenterView(View view, LayoutParams params) {
        mBubbleView.setCenterView(view, params);
    }

    /**
     * The caps are applied only in the measuring path used when rectangles are set.
     */
    public void setCenterViewMaxSize(int width, int height) {
        mBubbleView.setCenterViewMaxSize(width, height);
    }

    /**
     * Null or empty input returns without changing anything. Otherwise each Rect is copied into a
     * new RectF and the RectF overload does the rest.
     */
    public void show(final Rect[] excludedRects, boolean relativeToScreen, int animDuration) {

        if (excludedRects == null || excludedRects.length <= 0) {
            return;
        }

        mAnimDuration = animDuration;
        final RectF[] rectFs = new RectF[excludedRects.length];
        for (int index = 0; index < rectFs.length; ++index) {
            rectFs[index] = new RectF(excludedRects[index]);
        }
        show(rectFs, relativeToScreen, animDuration);
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show up at the next
     * layout.
     */
    public void show(final RectF[] excludedRects, boolean relativeToScreen, int animDuration) {

        if (excludedRects == null || excludedRects.length <= 0) {
            return;
        }

        mAnimDuration = animDuration;
        mExcludedRects = excludedRects;
        mRelativeToScreen = relativeToScreen;

        // recompute bubble view bound
        requestLayout();
        invalidate();
    }

    /**
     * Uses the duration last set by show or the one-argument constructor.
     */
    public void hide(Runnable finish) {
        hide(finish, mAnimDuration);
    }

    /**
     * The animation pivots on the current arrow x and arrow side, so it shrinks toward the arrow
     * tip.
     */
    public void hide(final Runnable finish, int duration) {
        final AnimationSet hideAnimation = genCenterViewHideAnimation(mBubbleView.mCenterX, mBubbleView.mArrowState);
        if (finish != null) {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The callback is posted to this view's queue instead of running inside the
                    // animation's end callback.
                    BubbleFloatingView.this.post(finish);
                }
            });
        }

        // This replaces the mAnimDuration that genCenterViewHideAnimation set on the set.
        hideAnimation.setDuration(duration);
        mBubbleView.animate(hideAnimation);
    }

    /**
     * Without rectangles nothing is laid out, so the bubble keeps whatever bounds it had before.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        if (mExcludedRects == null) {
            return;
        }

        // This view's own bounds, starting at 0,0.
        Rect rDisplayFrame = new Rect(0, 0, right - left, bottom - top);
        // Copies are taken so the screen-to-local shift below never changes the stored rectangles.
        RectF rLeader = new RectF(mExcludedRects[0]);
        RectF rTrailer = new RectF(mExcludedRects[mExcludedRects.length - 1]);

        if (mRelativeToScreen) {
            int[] pos = new int[2];
            // Subtracting this view's screen position turns screen coordinates into local ones.
            getLocationOnScreen(pos);
            rLeader.offset(-pos[0], -pos[1]);
            if (rLeader != rTrailer) {
                rTrailer.offset(-pos[0], -pos[1]);
            }
        }

        // Example: height 1000, leader top 300, trailer bottom 700, offset 20 gives topSpace 280
        // and bottomSpace 280.
        final int topSpace = (int) (rLeader.top - rDisplayFrame.top - mVerticalOffset);
        final int bottomSpace = (int) (rDisplayFrame.bottom - rTrailer.bottom - mVerticalOffset);

        int bubbleHeight = mBubbleView.getMeasuredHeight();

        // With a bubble 250 high and the spaces above, neither test fails, and since 280 is not
        // greater than 280 the bubble goes below. Ties always go below. A topSpace exactly equal
        // to the bubble height counts as too small, but an equal bottomSpace does not.
        if (topSpace <= bubbleHeight && bottomSpace < bubbleHeight) {
            // 上下空间不足（包括空间不足一个最小气泡高度的情况）
            int l = (right - left) / 2 - mBubbleView.getMeasuredWidth() / 2;
            int t = (bottom - top) / 2 - mBubbleView.getMeasuredHeight() / 2;
            // In the centered case the arrow faces up and sits at the bubble's own middle.
            mBubbleView.setArrowState(false);
            mBubbleView.setCenterX(mBubbleView.getMeasuredWidth() / 2 + l);
            mBubbleView.layout(l, t, l + mBubbleView.getMeasuredWidth(), t + mBubbleView.getMeasuredHeight());
        } else if (topSpace > bottomSpace) {
            // 气泡显示在上方
            int l, t, r, b;
            // Centers the bubble on the leader, then clamps it into the view. Example: leader left
            // 50, width 40, bubble width 300 gives -80, clamped to 0, while the arrow x stays at
            // 70.
            l = (int) (rLeader.left + rLeader.width() / 2 - mBubbleView.getMeasuredWidth() / 2);
            if (l < 0) {
                l = 0;
            }
            // If the bubble is wider than the view, this second clamp makes l negative and wins
            // over the first.
            if (l + mBubbleView.getMeasuredWidth() > right - left) {
                l = right - left - mBubbleView.getMeasuredWidth();
            }
            mBubbleView.setArrowState(true);
            mBubbleView.setCenterX((int) (rLeader.left + rLeader.width() / 2));
            r = l + mBubbleView.getMeasuredWidth();
            // The bubble's bottom edge sits mVerticalOffset above the leader's top.
            b = (int) (rLeader.top - mVerticalOffset);
            t = (int) (rLeader.top - mBubbleView.getMeasuredHeight() - mVerticalOffset);
            mBubbleView.layout(l, t, r, b);
        } else {
            // 气泡显示在下方
            int l, t, r, b;
            l = (int) (rTrailer.left + rTrailer.width() / 2 - mBubbleView.getMeasuredWidth() / 2);
            if (l < 0) {
                l = 0;
            }
            if (l + mBubbleView.getMeasuredWidth() > right - left) {
                l = right - left - mBubbleView.getMeasuredWidth();
            }
            mBubbleView.setArrowState(false);
            mBubbleView.setCenterX((int) (rTrailer.left + rTrailer.width() / 2));
            r = l + mBubbleView.getMeasuredWidth();
            t = (int) (rTrailer.bottom + mVerticalOffset);
            // The bottom edge is cut at this view's height, so the bubble may get less than its
            // measured height.
            b = Math.min((int) (rTrailer.bottom + mBubbleView.getMeasuredHeight() + mVerticalOffset), bottom - top);
            mBubbleView.layout(l, t, r, b);
        }
    }

    /**
     * Builds the shrink-and-fade animation used by hide; pivot Y follows the arrow side.
     */
    protected AnimationSet genCenterViewHideAnimation(int centerX, boolean arrowState) {
        if (arrowState) {
            // The pivot X is the share of the bubble's width at which mCenterX lies. Example:
            // centerX 300, bubble left 0, width 600 gives 0.5. The pivot Y is the bottom edge (1f), so
            // the bubble shrinks toward its lower arrow.
            float pivotX = (centerX - mBubbleView.getLeft()) / (float) mBubbleView.getWidth();
            // With false, each child keeps its own interpolator, so the overshoot applies only to
            // the scale.
            AnimationSet set = new AnimationSet(false);
            ScaleAnimation scaleInAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, 1f);
            AlphaAnimation alphaInAnimation = new AlphaAnimation(1, 0);
            scaleInAnimation.setDuration(mAnimDuration);
            scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
            alphaInAnimation.setDuration(mAnimDuration);

            set.addAnimation(scaleInAnimation);
            set.addAnimation(alphaInAnimation);
            // The set's duration overrides the children's durations.
            set.setDuration(mAnimDuration);
            return set;
        } else {
            // Pivot Y 0f is the top edge, where the up arrow sits when the arrow state is false.
            float pivotX = (centerX - mBubbleView.getLeft()) / (float) mBubbleView.getWidth();
            AnimationSet set = new AnimationSet(false);
            ScaleAnimation scaleInAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, 0f);
            AlphaAnimation alphaInAnimation = new AlphaAnimation(1, 0);
            scaleInAnimation.setDuration(mAnimDuration);
            scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
            alphaInAnimation.setDuration(mAnimDuration);

            set.addAnimation(scaleInAnimation);
            set.addAnimation(alphaInAnimation);
            set.setDuration(mAnimDuration);
            return set;
        }
    }

    /**
     * Mirror of the hide animation: grows from zero and fades in from the arrow tip. The overshoot
     * briefly scales past full size.
     */
    protected AnimationSet genCenterViewAnimation(int centerX, boolean arrowState) {
        if (arrowState) {
            float pivotX = (centerX - mBubbleView.getLeft()) / (float) mBubbleView.getWidth();
            AnimationSet set = new AnimationSet(false);
            ScaleAnimation scaleInAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, 1f);
            AlphaAnimation alphaInAnimation = new AlphaAnimation(0, 1);
            scaleInAnimation.setDuration(mAnimDuration);
            scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
            alphaInAnimation.setDuration(mAnimDuration);

            set.addAnimation(scaleInAnimation);
            set.addAnimation(alphaInAnimation);
            set.setDuration(mAnimDuration);
            return set;
        } else {
            float pivotX = (centerX - mBubbleView.getLeft()) / (float) mBubbleView.getWidth();
            AnimationSet set = new AnimationSet(false);
            ScaleAnimation scaleInAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, pivotX,
                    Animation.RELATIVE_TO_SELF, 0f);
            AlphaAnimation alphaInAnimation = new AlphaAnimation(0, 1);
            scaleInAnimation.setDuration(mAnimDuration);
            scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
            alphaInAnimation.setDuration(mAnimDuration);

            set.addAnimation(scaleInAnimation);
            set.addAnimation(alphaInAnimation);
            set.setDuration(mAnimDuration);
            return set;
        }
    }

    /**
     * Gives subclasses the inner bubble as a plain View.
     */
    protected View getBubbleView() {
        return mBubbleView;
    }

    /**
     * Holds the content container and both arrow images. It reads the outer class's rectangles and
     * duration.
     */
    private class BubbleView extends FrameLayout {

        private final ViewGroup mCenterView;
        private final ImageView mUpArrow;
        private final ImageView mDownArrow;
        private int mCenterViewLeftShadow   = 0;
        private int mCenterViewRightShadow  = 0;
        private int mCenterViewTopShadow    = 0;
        /**
         * Shadow insets in pixels, used by both measuring and arrow placement.
         */
        private int mCenterViewBottmShadow  = 0;
        /**
         * Arrow x in the outer view's coordinates, set by the outer onLayout.
         */
        private int mCenterX                = 0;
        /**
         * Caps on the measured size; unbounded by default.
         */
        private int mMaxWidth               = Integer.MAX_VALUE;
        private int mMaxHeight              = Integer.MAX_VALUE;
        private boolean mArrowState         = true;     // true: 箭头在下方， false: 箭头在上方


        public BubbleView(Context context) {
            super(context, null);
            // Being clickable, the bubble consumes touches on itself instead of passing them to
            // views beneath.
            setClickable(true);

            mCenterView = new FrameLayout(context) {

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };

            // Children draw in the order added, so both arrows are drawn over the content where
            // they overlap its shadow.
            addView(mCenterView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            mUpArrow = new ImageView(context);
            addView(mUpArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            mDownArrow = new ImageView(context);
            addView(mDownArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public void setArrowState(boolean arrowState) {
            mArrowState = arrowState;
        }

        public void setCenterX(int centerX) {
            mCenterX = centerX;
        }

        public void setUpArrow(int resId) {
            if (resId != 0) {
                mUpArrow.setImageResource(resId);
            }
        }

        public void setDownArrow(int resId) {
            if (resId != 0) {
                mDownArrow.setImageResource(resId);
            }
        }

        public View getCenterView() {
            if (mCenterView.getChildCount() == 1) {
                return mCenterView.getChildAt(0);
            }
            return null;
        }

        public void setCenterViewShadow(int left, int top, int right, int bottom) {
            mCenterViewLeftShadow = left;
            mCenterViewTopShadow = top;
            mCenterViewRightShadow = right;
            mCenterViewBottmShadow = bottom;
        }

        public void setCenterViewResource(int resId) {
            if (resId != 0) {
                mCenterView.removeAllViews();
                // The inflated layout is attached straight into the container.
                LayoutInflater.from(getContext()).inflate(resId, mCenterView);
            }
        }

        public void setCenterView(View view, LayoutParams params) {
            mCenterView.removeAllViews();
            LayoutParams lParams = (params == null) ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : params;
            mCenterView.addView(view, lParams);
        }

        public void setCenterViewMaxSize(int width, int height) {
            mMaxWidth = width;
            mMaxHeight = height;

            // The new caps take effect only after a new measure pass.
            requestLayout();
        }


        /**
         * Starts a view Animation. This overloads the no-argument View.animate and does not use
         * it.
         */
        public final void animate(final Animation animation) {
            startAnimation(animation);
        }

        /**
         * Also called when an ancestor's visibility changes, so showing a parent again replays the
         * entry animation.
         */
        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);

            if (visibility == View.VISIBLE) {
                pendAnimation();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            pendAnimation();
        }

        /**
         * Without rectangles this falls back to plain FrameLayout measuring. Otherwise each child
         * gets AT_MOST the given size, or Integer.MAX_VALUE when a side is UNSPECIFIED.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            if (mExcludedRects == null || mExcludedRects.length <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                int maxWidth = Integer.MAX_VALUE, maxHeight = Integer.MAX_VALUE;

                int mode = MeasureSpec.getMode(widthMeasureSpec);
                if (mode != MeasureSpec.UNSPECIFIED) {
                    maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                }

                mode = MeasureSpec.getMode(heightMeasureSpec);
                if (mode != MeasureSpec.UNSPECIFIED) {
                    maxHeight = MeasureSpec.getSize(heightMeasureSpec);
                }

                measureChildWithMargins(mUpArrow, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST), 0);
                measureChildWithMargins(mCenterView, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST), 0);
                measureChildWithMargins(mDownArrow, MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), 0, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST), 0);
                int w = mCenterView.getMeasuredWidth();
                // Each height is one arrow plus the content, minus the shadow strip the arrow
                // overlaps. Example: up arrow 20, content 200, top shadow 8 gives 212. The larger
                // of the two is kept so either arrow side fits.
                int h1 = mUpArrow.getMeasuredHeight() + mCenterView.getMeasuredHeight() - mCenterViewTopShadow;
                int h2 = mDownArrow.getMeasuredHeight() + mCenterView.getMeasuredHeight() - mCenterViewBottmShadow;
                int h = Math.max(h1, h2);
                // Width comes from the content alone; arrows do not widen the bubble.
                setMeasuredDimension(Math.min(w, mMaxWidth), Math.min(h, mMaxHeight));
            }
        }

        /**
         * Shows only the arrow for the current side and lays out the content to the full bubble
         * width.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (mArrowState) {
                mUpArrow.setVisibility(INVISIBLE);
                mDownArrow.setVisibility(VISIBLE);

                int l, t, r, b;
                // Subtracting left turns the outer arrow x into bubble coordinates. Example:
                // bubble left 0, mCenterX 5, arrow width 20 gives -5, which is raised to the left
                // shadow inset.
                l = mCenterX - mDownArrow.getMeasuredWidth() / 2 - left;
                l = (l < mCenterViewLeftShadow) ? mCenterViewLeftShadow : l;
                r = l + mDownArrow.getMeasuredWidth();
                // If the arrow would pass the right shadow inset, it is pulled back so its right
                // edge meets the inset.
                l = (r > right - left - mCenterViewRightShadow) ? (right - left - mCenterViewRightShadow - mDownArrow.getMeasuredWidth()) : l;
                r = l + mDownArrow.getMeasuredWidth();
                // The down arrow starts above the content's bottom by the bottom shadow, so it
                // covers that shadow strip.
                t = mCenterView.getMeasuredHeight() - mCenterViewBottmShadow;
                b = t + mDownArrow.getMeasuredHeight();
                mDownArrow.layout(l, t, r, b);

                // The content is measured again at exactly the bubble width so it spans the full
                // bubble.
                mCenterView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCenterView.getMeasuredHeight(), MeasureSpec.EXACTLY));
                mCenterView.layout(0, 0, right - left, mCenterView.getMeasuredHeight());
            } else {
                mUpArrow.setVisibility(VISIBLE);
                mDownArrow.setVisibility(INVISIBLE);

                int l, t, r, b;
                l = mCenterX - mUpArrow.getMeasuredWidth() / 2 - left;
                l = (l < mCenterViewLeftShadow) ? mCenterViewLeftShadow : l;
                r = l + mUpArrow.getMeasuredWidth();
                l = (r > right - left - mCenterViewRightShadow) ? (right - left - mCenterViewRightShadow - mUpArrow.getMeasuredWidth()) : l;
                r = l + mUpArrow.getMeasuredWidth();
                t = 0;
                b = t + mUpArrow.getMeasuredHeight();
                mUpArrow.layout(l, t, r, b);

                // The content starts the top shadow above the up arrow's bottom, so the arrow
                // overlaps it.
                t = mUpArrow.getMeasuredHeight() - mCenterViewTopShadow;
                b = t + mCenterView.getMeasuredHeight();
                mCenterView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
                mCenterView.layout(0, t, right - left, b);
            }
        }

        /**
         * The callback reads mCenterX and mArrowState when it runs, not when it is queued, and
         * uses the duration held at that time.
         */
        private final void pendAnimation() {
            UiUtils.callPreDraw(this, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Animation animation = genCenterViewAnimation(mCenterX, mArrowState);
                    animation.setDuration(mAnimDuration);
                    BubbleView.this.startAnimation(animation);
                    return false;
                }
            });
        }
    }

}
