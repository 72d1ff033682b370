/*
 * A frame that hosts paged content in a FlipperView, with a bottom surfing bar holding one tab
 * indicator for each added page. Tapping an indicator or finishing a flip leads into
 * onActivedPageChanged, which moves the selected state between indicators, records the current
 * index and tells the Listener. Tapping the current tab reports onBackToHome instead. Bar
 * visibility is counted across enable and disable calls, and scroll callbacks from observed
 * content call the hide and show hooks. The inner flipper fades and shrinks pages by their
 * distance from the viewport center.
 */
package com.evlerio.reader.ui.surfing;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.core.ui.Scrollable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.FlipperView;
import com.evlerio.readercore.R;

public class SurfingFrameView extends FrameLayout implements Scrollable.ScrollObserver {
    public interface Listener {
        void onActiveSceneChanged(int index, int preIndex);
        void onBackToHome(int index);
    }

    private final FlipperView mFlipperView;
    private final View mSurfingBarView;
    private final LinearLayout mIndicatorsView;

    /**
     * Stays -1 until the first page is activated, so no indicator is deselected the first time.
     */
    private int mCurrentIndex = -1;
    /**
     * Nesting counter: the bar hides on the first disable and shows again only when enables bring
     * the count back to zero or below. For example, two disables followed by one enable keep it
     * hidden.
     */
    private int mSurfingBarDisableCount = 0;
    private int mDragStartY = 0;
    private Listener mListener;

    public SurfingFrameView(Context context, int surfingBarHeight) {
        super(context);

        mFlipperView = new MyFlipperView(getContext());
        mFlipperView.setHorizontalOverScrollMode(Scrollable.OverScrollMode.ALWAYS);
        // The over-scroll width is a scaled length converted from dip to pixels.
        mFlipperView.setMaxOverScrollWidth(UiUtils.dip2px(getContext(), UiUtils.getScaledOverScrollLength(context)));
        mFlipperView.setOnFlipListener(new FlipperView.OnFlipListener() {
            @Override
            public void onFlip(int from, int to) {
                // A finished flip takes the non-animated path, so it takes effect only if the
                // flipper reports IDLE.
                onActivedPageChanged(to, false);
            }
        });
        addView(mFlipperView);

        inflate(getContext(), R.layout.surfing__surfing_bar_view, this);
        mSurfingBarView = findViewById(R.id.surfing__surfing_view__root);
        mIndicatorsView = (LinearLayout) findViewById(R.id.surfing__frame_view__indicator);

        mSurfingBarView.getLayoutParams().height = surfingBarHeight;
    }

    public boolean isSurfingBarVisible() {
        return mSurfingBarView.getVisibility() == VISIBLE;
    }

    public void enableSurfingBar() {
        if (--mSurfingBarDisableCount > 0) {
            return;
        }

        if (mSurfingBarView.getVisibility() != View.VISIBLE) {
            mSurfingBarView.setVisibility(VISIBLE);
            // Visibility is set before the fly-in so the bar can be seen while it animates.
            UiUtils.flyViewInFromBottom(mSurfingBarView, null);
        }
    }

    public void disableSurfingBar() {
        if (mSurfingBarDisableCount++ > 0) {
            return;
        }

        if (mSurfingBarView.getVisibility() != View.INVISIBLE) {
            mSurfingBarView.setVisibility(INVISIBLE);
            UiUtils.flyViewOutOfBottom(mSurfingBarView, null);
        }
    }

    public boolean canDragToSwitch() {
        return true;
    }

    public void addPage(View child, String indicator, int iconResId, final int index) {
        addPage(child, indicator, getContext().getResources().getDrawable(iconResId), index);
    }

    public void addPage(View child, String indicator, Drawable iconDrawable, final int index) {
        addPage(child, genIndicatorView(indicator, iconDrawable), index);
    }

    public void addPage(View child, View indicatorView, final int index) {
        indicatorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already active tab asks the listener to go back to home; otherwise
                // the page switches without animation.
                if (mCurrentIndex == index && mListener != null) {
                    mListener.onBackToHome(mCurrentIndex);
                } else {
                    setActivedPage(index, false);
                }
            }
        });

        mFlipperView.addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 spreads the indicators evenly. Indicator order must match page
        // order, because both are addressed by the same index.
        mIndicatorsView.addView(indicatorView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public int getCurrentPageIndex() {
        return mCurrentIndex;
    }

    public void setActivedPage(int index) {
        onActivedPageChanged(index, false);
    }

    /**
     * The animated flag arrives as the immediate parameter, so true takes the smooth path.
     */
    public void setActivedPage(int index, boolean animated) {
        onActivedPageChanged(index, animated);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    //------------------------------------------------------------
    // SurfingBar
    //------------------------------------------------------------

    public void hideSurfingBar() {}
    public void showSurfingBar() {}

    @Override
    public void onScrollStateChanged(Scrollable view, Scrollable.ScrollState oldState, Scrollable.ScrollState newState) {
        if (newState == Scrollable.ScrollState.DRAG) {
            // Remembers the viewport top when a drag begins, as the baseline for onScroll.
            mDragStartY = view.getViewportBounds().top;
        }
    }

    @Override
    public void onScroll(Scrollable view, boolean byTouch) {
        if (view.getScrollState() == Scrollable.ScrollState.DRAG) {
            // A rise of more than one pixel in the viewport top hides the bar, and a fall of more
            // than one pixel shows it. The baseline then resets, so each further move of 2 or more
            // pixels triggers again; for example, a top moving from 100 to 103 hides the bar.
            if (view.getViewportBounds().top - mDragStartY > 1) {
                hideSurfingBar();
                mDragStartY = view.getViewportBounds().top;
            } else if (view.getViewportBounds().top - mDragStartY < -1) {
                showSurfingBar();
                mDragStartY = view.getViewportBounds().top;
            }
        }
    }

    //------------------------------------------------------------
    // private
    //------------------------------------------------------------

    private View genIndicatorView(String indicator, Drawable iconDrawable) {
        View indicatorView = LayoutInflater.from(getContext()).inflate(R.layout.surfing__surfing_indicator_view, mIndicatorsView, false);
        ImageView iconView = (ImageView) indicatorView.findViewById(R.id.surfing__surfing_indicator_view__icon);
        TextView textView = (TextView) indicatorView.findViewById(R.id.surfing__surfing_indicator_view__text);

        textView.setText(indicator);
        iconView.setImageDrawable(iconDrawable);

        return indicatorView;
    }

    private void onActivedPageChanged(final int index, boolean immediate) {
        // Reselecting the current page does nothing, so the listener is not told twice.
        if (mCurrentIndex == index) {
            return;
        }

        // The shared step that moves the selected state, updates mCurrentIndex and notifies the
        // listener with the new and the previous index.
        Runnable preAnimation = new Runnable() {
            @Override
            public void run() {
                // The bounds check covers the initial -1.
                if (mCurrentIndex >= 0 && mCurrentIndex < mIndicatorsView.getChildCount()) {
                    mIndicatorsView.getChildAt(mCurrentIndex).setSelected(false);
                }

                int lastIndex = mCurrentIndex;
                mCurrentIndex = index;
                mIndicatorsView.getChildAt(index).setSelected(true);

                if (mListener != null) {
                    mListener.onActiveSceneChanged(mCurrentIndex, lastIndex);
                }
            }
        };

        if (immediate) {
            // The smooth path hands the step to showChildSmoothly. The other path switches and
            // runs the step only when the flipper is idle; otherwise the request is dropped.
            mFlipperView.showChildSmoothly(index, preAnimation, null);
        } else {
            if (mFlipperView.getScrollState() == Scrollable.ScrollState.IDLE) {
                mFlipperView.showChild(index);
                preAnimation.run();
            }
        }
    }
    /**
     * A pager that scales and fades pages during transitions and takes drag input only while
     * canDragToSwitch allows it.
     */
    private final class MyFlipperView extends FlipperView {
        /**
         * Minimum scale of the scene in transition.
         */
        private static final float MIN_SCALE = 0.9F;

        /**
           * Maximum scale of the scene in transition.
           */
        private static final float MAX_SCALE = 1.0F;

        public MyFlipperView(final Context context) {
            this(context, null);
        }

        public MyFlipperView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            setStaticTransformationsEnabled(true);
            // Static transformations must be enabled for getChildStaticTransformation to be
            // called.
            canDragFling(false);
        }

        @Override
        public boolean isEnabled() {
            // Enablement follows canDragToSwitch, which in this class returns true.
            return canDragToSwitch();
        }

        /**
         * Creates the scroller for the layout.
         *
         * @return The scroller.
         */
        @Override
        protected Scroller newScroller() {
            return new Scroller() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                protected int getScrollOrder() {
                    return super.getScrollOrder() + 1;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected float scaleOfScrollX(float pan) {
                    // Horizontal pan is not scaled.
                    return 1F;
                }
            };
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean getChildStaticTransformation(final View child, final Transformation transformation) {
            final Rect bounds = getViewportBounds();
            if (bounds.intersects(child.getLeft(), child.getTop(), child.getRight(), child.getBottom())) {
                transformation.clear();
                transformation.setTransformationType(Transformation.TYPE_BOTH);

                // Alpha falls linearly with the distance between the child's center and the
                // viewport center, capped at one viewport width. A centered child gives alpha 1. A
                // child offset by half the width gives 0.5 and a scale of 0.9 + 0.5 × 0.1 = 0.95.
                float alpha = 1 - Math.min(
                    Math.abs(bounds.centerX() - (child.getLeft() + child.getRight()) / 2) / (float) bounds.width(), 1F);

                final float scale = MIN_SCALE + alpha * (MAX_SCALE - MIN_SCALE);

                transformation.setAlpha(alpha);
                // Translating, scaling, then translating back makes the scale pivot on the child's
                // center.
                transformation.getMatrix().preTranslate(child.getWidth() / 2F, child.getHeight() / 2F);
                transformation.getMatrix().preScale(scale, scale);
                transformation.getMatrix().preTranslate(-child.getWidth() / 2F, -child.getHeight() / 2F);

                return true;
            }

            // Children outside the viewport get no transformation.
            return false;
        }
    }
}
