/*
 * Builds and animates the phone popup menu layer, with an optional blurred backdrop that grows
 * with the menu. The constructor inflates one layout and chooses whether the page or the menu view
 * moves. In blur mode it wraps a BlurredMirrorDrawable of the activity's topmost content view in a
 * bottom-anchored ClipDrawable and sets that as the blur background. onShowSpirt and onHideSpirt
 * animate the chosen view and fade the dark background between 0 and 0.5 alpha, each with a new
 * BlurAnimationListener. In blur mode, that listener polls through a Handler, sets the clip level
 * to the share of the content the menu covers, and runs postRunnable itself.
 */
package com.evlerio.reader.ui.general;

import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Controller;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.drag.AnimationHelper;
import com.evlerio.readercore.R;

import java.util.concurrent.Callable;

public class PhoneSpirtMenuContentPresenter implements ISpirtMenuContentPresenter {
    /**
     * Per-animation listener: ANIMATION_SHOW grows the blur clip from nothing up to the menu
     * height, and ANIMATION_HIDE shrinks it back.
     */
    private class BlurAnimationListener implements Animation.AnimationListener {
        public static final int ANIMATION_SHOW = 0;
        public static final int ANIMATION_HIDE = 1;

        private final int mAnimationAction;
        private final Runnable mPrevRunnable;
        private final Runnable mPostRunnable;
        /**
         * Bound to the looper of the thread that creates the listener, and used to reschedule the
         * clip runnable.
         */
        private final Handler mHandler = new Handler();
        /**
         * The last menu height the pre-draw check applied. Starting at 0 makes the first check
         * apply the measured height, unless that height is 0.
         */
        private int mMenuOldHeight = 0;

        public BlurAnimationListener(int animationAction, Runnable prevRunnable, Runnable postRunnable) {
            mAnimationAction = animationAction;
            mPrevRunnable = prevRunnable;
            mPostRunnable = postRunnable;
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            if (null != mPrevRunnable) {
                mPrevRunnable.run();
            }

            // Without a blur overlay there is no clip to track, and onAnimationEnd runs
            // postRunnable instead.
            if (!mBlurOverlay) {
                return;
            }

            // Keeps the clip level of the blurred background in step with the menu animation.
            new Runnable() {
                // Set on the first run, so elapsed time is measured from the start callback rather
                // than from the animation's own start time.
                private long startTime = -1;

                @Override
                public void run() {
                    long now = System.currentTimeMillis();

                    if (-1 == startTime) {
                        startTime = now;
                    }

                    final float menuHeight = mMenuView.getMeasuredHeight();
                    final float contentHeight = mContentView.getMeasuredHeight();
                    // The share of the content the menu covers; for example, a 600 px menu over
                    // 1500 px of content gives 0.4.
                    final float maxLevel = menuHeight * 1.0f / contentHeight;

                    float duration = (now - startTime) * 1.0f;
                    float ratio = duration / animation.getDuration();
                    // Hide runs the progress backwards, from 1 down to 0, so the clip shrinks as
                    // the menu leaves.
                    if (mAnimationAction != BlurAnimationListener.ANIMATION_SHOW) {
                        ratio = 1.0f - ratio;
                    }
                    // Clamping keeps the ratio within 0 to 1 when the clock overshoots the
                    // duration, so the end test below can match exactly.
                    if (ratio < 0.0f) {
                        ratio = 0.0f;
                    } else if (ratio > 1.0f) {
                        ratio = 1.0f;
                    }
                    // Uses the animation's own interpolator so the clip follows the same easing as
                    // the moving view.
                    ratio = animation.getInterpolator().getInterpolation(ratio);

                    float level = maxLevel * ratio;
                    // ClipDrawable levels run from 0 to 10000. With maxLevel 0.4 and ratio 0.5,
                    // the level is round(2000.0) = 2000, which shows the bottom fifth of the blur.
                    mClipDrawable.setLevel(Math.round(10000.0f * level));

                    // The clamped end values (1 for show, 0 for hide) stop the polling; in blur
                    // mode postRunnable runs here and not in onAnimationEnd.
                    if ((ANIMATION_SHOW == mAnimationAction && 1.0f == ratio)
                            || (ANIMATION_HIDE == mAnimationAction && 0.0f == ratio)) {
                        mHandler.removeCallbacks(this);
                        if (null != mPostRunnable) {
                            mPostRunnable.run();
                        }

                        // After a show, a pre-draw callback keeps the clip matched to the menu
                        // whenever the menu's measured height changes.
                        if (1.0f == ratio) {
                            UiUtils.callPreDraw(mMenuView, new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    if (mMenuView.getMeasuredHeight() != mMenuOldHeight) {
                                        final float menuHeight = mMenuView.getMeasuredHeight();
                                        final float contentHeight = mContentView.getMeasuredHeight();
                                        final float maxLevel = menuHeight * 1.0f / contentHeight;
                                        mClipDrawable.setLevel(Math.round(10000.0f * maxLevel));
                                        mMenuOldHeight = mMenuView.getMeasuredHeight();
                                    }
                                    // Passes itself back to callPreDraw so that the height check
                                    // is scheduled again.
                                    UiUtils.callPreDraw(mMenuView, this);
                                    return true;
                                }
                            });
                        }
                    } else {
                        // Polls again after 1 ms until the end ratio is reached.
                        mHandler.postDelayed(this, 1);
                    }
                }
            }.run();
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // In blur mode, postRunnable has already run from the clip runnable, so it is not run
            // a second time.
            if (!mBlurOverlay) {
                if (null != mPostRunnable) {
                    mPostRunnable.run();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    private final Controller mController;

    private final ViewGroup mContentView;
    private final View mDarkBgView;
    private final ViewGroup mPageView;
    private final ViewGroup mMenuView;
    private final ViewGroup mExtraView;
    private final ViewGroup mAnimationView;

    private final boolean mBlurOverlay;
    private final ClipDrawable mClipDrawable;

    public PhoneSpirtMenuContentPresenter(Controller controller, boolean animatePage, boolean blurOverlay) {
        mController = controller;
        mContentView = (ViewGroup) LayoutInflater.from(mController.getContext()).inflate(R.layout.general__spirt_menu_view, null);
        mDarkBgView = mContentView.findViewById(R.id.general__spirt_menu_view__dark_bg);
        mPageView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_menu_view__page);
        mMenuView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_menu_view__menu);
        mExtraView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_menu_view__extra);

        // When animatePage is true the whole page view moves; otherwise only the menu view moves.
        mAnimationView = (animatePage) ? mPageView : mMenuView;

        mBlurOverlay = blurOverlay;
        if (mBlurOverlay) {
            // The blur mirrors the last child of the decor view's first child, which is the
            // topmost view in the activity's content.
            ViewGroup decorView = (ViewGroup) mController.getActivity().getWindow().getDecorView();
            ViewGroup contentView = (ViewGroup) decorView.getChildAt(0);

            View pageView = contentView.getChildAt(contentView.getChildCount() - 1);
            BlurredMirrorDrawable mirrorDrawable = new BlurredMirrorDrawable(pageView);

            // Bottom gravity with vertical clipping reveals the mirror from the bottom edge upward
            // as the level rises.
            mClipDrawable = new ClipDrawable(mirrorDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);

            View blurBgView = mContentView.findViewById(R.id.general__spirt_menu_view__blur_bg);
            blurBgView.setBackgroundDrawable(mClipDrawable);

            // The dark background is given a tap listener that sends the controller's back request
            // only in blur mode.
            mDarkBgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mController.requestBack();
                }
            });
        } else {
            mClipDrawable = null;
        }
    }

    @Override
    public ViewGroup getContentView() {
        return mContentView;
    }

    @Override
    public ViewGroup getPageView() {
        return mPageView;
    }

    @Override
    public void onShowSpirt(final Runnable prevRunnable, final Runnable postRunnable) {
        // Each show gets its own listener, so timing state is never shared between two animations.
        AnimationHelper.translateView(mAnimationView, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 0.0f, 1.0f, 0.0f, UiUtils.getScaledDuration(0), true, new BlurAnimationListener(
                BlurAnimationListener.ANIMATION_SHOW, prevRunnable, postRunnable));
        // The dark background fades toward half opacity over the same scaled duration as the
        // movement.
        AnimationHelper.AlphaView(mDarkBgView, 0.0f, 0.5f, UiUtils.getScaledDuration(0), true, null);
    }

    @Override
    public void onHideSpirt(final Runnable prevRunnable, final Runnable postRunnable) {
        AnimationHelper.translateView(mAnimationView, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 0.0f, 0.0f, 1.0f, UiUtils.getScaledDuration(0), true, new BlurAnimationListener(
                BlurAnimationListener.ANIMATION_HIDE, prevRunnable, postRunnable));
        AnimationHelper.AlphaView(mDarkBgView, 0.5f, 0.0f, UiUtils.getScaledDuration(0), true, null);
    }

    @Override
    public ViewGroup getMenuView() {
        return mMenuView;
    }

    @Override
    public ViewGroup getExtraView() {
        return mExtraView;
    }

    @Override
    public View createMenuItems(String text, int iconResId, boolean isFirst) {
        View menuItemView = LayoutInflater.from(mController.getContext()).inflate(R.layout.general__dk_spirt_menu_item_view, null);
        DkLabelView textView = (DkLabelView) menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(mController.getResources().getDrawable(iconResId), null, null, null);
            textView.setCompoundDrawablePadding(PublicFunc.dip2px(mController.getContext(), 10.0f));
        }
        // Only the first item keeps its top line; every later item hides it.
        if (!isFirst) {
            menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__top_line).setVisibility(View.GONE);
        }
        textView.setText(text);
        return menuItemView;
    }
}
