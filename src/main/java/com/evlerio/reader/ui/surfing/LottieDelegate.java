/*
 * Drives the Lottie animations of five navigation tab icons, pairing each view id with the
 * animation at the same array index. The constructor binds each view and resets it to progress 0.
 * selectItem jumps progress values without animating, while selectItemSmoothly plays segments of
 * the animation. Both track the last selected index so the previous tab can be reset or animated
 * out.
 */
package com.evlerio.reader.ui.surfing;

import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.List;

public class LottieDelegate {
    /**
     * Must keep the same order and length as VIEW_ID_ARRAY, because the constructor indexes both
     * arrays with the same i.
     */
    private static final int[] ANIMATION_ARRAY = {
            R.raw.tab_store,
            R.raw.tab_category,
            R.raw.tab_bookshelf,
            R.raw.tab_discovery,
            R.raw.tab_personal
    };

    private static final int[] VIEW_ID_ARRAY = {
            R.id.surfing__surfing_navigate_view__lottie_store,
            R.id.surfing__surfing_navigate_view__lottie_category,
            R.id.surfing__surfing_navigate_view__lottie_bookshelf,
            R.id.surfing__surfing_navigate_view__lottie_discovery,
            R.id.surfing__surfing_navigate_view__lottie_personal,
    };

    /**
     * Progress segments: selecting plays 0 to 0.75, reselecting the current tab replays 0.25 to
     * 0.75, and the tab losing selection plays 0.75 to 1.
     */
    private static final float LOTTIE_VIEW_SELECTED_FROM_PROGRESS = 0f;
    private static final float LOTTIE_VIEW_SELECTED_TO_PROGRESS = 0.75f;
    private static final float LOTTIE_VIEW_SELECTED_AGAIN_FROM_PROGRESS = 0.25f;
    private static final float LOTTIE_VIEW_UNSELECTED_FROM_PROGRESS = 0.75f;
    private static final float LOTTIE_VIEW_UNSELECTED_TO_PROGRESS = 1f;

    private List<LottieAnimationView> mViewList = new ArrayList<>();
    /**
     * -1 means no tab has been selected yet, so there is no previous tab to reset or animate out.
     */
    private int mLastTabSelectedIndex = -1;

    public LottieDelegate(ViewGroup viewGroup) {
        int length = VIEW_ID_ARRAY.length;
        for (int i = 0; i < length; i++) {
            LottieAnimationView simpleView = viewGroup.findViewById(VIEW_ID_ARRAY[i]);
            simpleView.setAnimation(ANIMATION_ARRAY[i]);
            simpleView.setProgress(0);
            mViewList.add(simpleView);
        }
    }

    public void selectItem(int index) {
        // An out-of-range index leaves all state unchanged.
        if (index < 0 || index >= mViewList.size()) {
            return;
        }
        if (mLastTabSelectedIndex >= 0) {
            // A static jump with no animation: the old tab goes back to its start and the new tab
            // goes to 0.75.
            mViewList.get(mLastTabSelectedIndex).setProgress(LOTTIE_VIEW_SELECTED_FROM_PROGRESS);
        }
        mViewList.get(index).setProgress(LOTTIE_VIEW_SELECTED_TO_PROGRESS);
        mLastTabSelectedIndex = index;
    }

    public void selectItemSmoothly(int index) {
        // Only the chosen tab and the previously selected tab are animated. For example, moving
        // from 1 to 3 plays tab 3 over 0 to 0.75 and tab 1 over 0.75 to 1.
        for (int i = 0, size = mViewList.size(); i < size; i++) {
            if (i == index) {
                LottieAnimationView lottieView = mViewList.get(index);
                // select again
                if (index == mLastTabSelectedIndex) {
                    loadAndPlayAnimation(LOTTIE_VIEW_SELECTED_AGAIN_FROM_PROGRESS,
                            LOTTIE_VIEW_SELECTED_TO_PROGRESS,
                            lottieView);
                } else {
                    loadAndPlayAnimation(LOTTIE_VIEW_SELECTED_FROM_PROGRESS,
                            LOTTIE_VIEW_SELECTED_TO_PROGRESS,
                            lottieView);
                }
            } else if (i == mLastTabSelectedIndex) {
                loadAndPlayAnimation(LOTTIE_VIEW_UNSELECTED_FROM_PROGRESS,
                        LOTTIE_VIEW_UNSELECTED_TO_PROGRESS,
                        mViewList.get(i));
            }
        }
        mLastTabSelectedIndex = index;
    }

    // Load the corresponding animation view and play corresponding animation
    private void loadAndPlayAnimation(
            final float fromProgress,
            final float toProgress,
            final LottieAnimationView lottieView) {

        // Deferred until the UI is ready. Any running animation is cancelled first, so playback
        // starts from the new min and max range.
        DkApp.get().runWhenUiReady(new Runnable() {
            @Override
            public void run() {

                if (lottieView.isAnimating()) {
                    lottieView.cancelAnimation();
                }
                lottieView.setMinAndMaxProgress(fromProgress, toProgress);
                lottieView.playAnimation();
            }
        });
    }
}
