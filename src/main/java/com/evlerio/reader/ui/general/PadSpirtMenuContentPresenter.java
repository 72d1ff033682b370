/*
 * Builds and animates the tablet-style popup menu layer. The constructor inflates one layout, caps
 * the menu box at 70% of the shorter screen side, and wires taps on the dark background to the
 * controller's back request. Callers put views from createMenuItems into getMenuView and extra
 * content into getExtraView. onShowSpirt and onHideSpirt scale the box in or out while the dark
 * background fades over the same duration, running the caller's runnables when the animation
 * starts and ends.
 */
package com.evlerio.reader.ui.general;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.evlerio.common.PublicFunc;
import com.evlerio.core.app.Controller;
import com.evlerio.core.ui.BoxView;
import com.evlerio.reader.ui.general.drag.AnimationHelper;
import com.evlerio.readercore.R;

public class PadSpirtMenuContentPresenter implements ISpirtMenuContentPresenter {

    /**
     * Supplies the context and resources used for inflation, and receives the back request when
     * the background is tapped.
     */
    private final Controller mController;

    private final ViewGroup mContentView;
    private final BoxView mBoxView;
    private final View mDarkBgView;
    private final ViewGroup mPageView;
    private final ViewGroup mMenuView;
    private final ViewGroup mExtraView;

    public PadSpirtMenuContentPresenter(Controller controller) {
        mController = controller;
        mContentView = (ViewGroup) LayoutInflater.from(mController.getContext()).inflate(R.layout.general__spirt_menu_view_at_hd, null);
        mBoxView = (BoxView) mContentView.findViewById(R.id.general__spirt_mene_view__page);
        mDarkBgView = mContentView.findViewById(R.id.general__spirt_mene_view__dark_bg);
        // Looked up by the same id as mBoxView, so the page view and the scaled box are one and
        // the same view.
        mPageView = (BoxView) mContentView.findViewById(R.id.general__spirt_mene_view__page);
        mMenuView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_mene_view__content_items);
        mExtraView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_mene_view__extra_view);

        // Caps the box at 70% of the shorter screen side, so the cap is the same in portrait and
        // landscape; for example, a 1200 by 1920 screen gives round(840.0) = 840 pixels.
        mBoxView.setMaxHeight(Math.round(Math.min(ReaderUi.getScreenHeight(mController.getContext()), ReaderUi.getScreenWidth(mController.getContext())) * 0.7f));

        mDarkBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dark area outside the box goes through the controller's back
                // handling rather than hiding the view directly.
                mController.requestBack();
            }
        });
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
        // Both runnables are optional: prevRunnable runs when the scale-up starts and postRunnable
        // when it ends, so callers can prepare and finish around the visible animation.
        final Animation scaleAnim = AnimationHelper.scaleUpViewFromCenterForShowDialog(mBoxView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (null != prevRunnable) {
                    prevRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (null != postRunnable) {
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Uses the scale animation's duration so the background fade from transparent to opaque
        // finishes together with the box.
        AnimationHelper.AlphaView(mDarkBgView, 0.0f, 1.0f, scaleAnim.getDuration(), true, null);
    }

    @Override
    public void onHideSpirt(final Runnable prevRunnable, final Runnable postRunnable) {
        final Animation scaleAnim = AnimationHelper.scaleDownViewToCenterForCloseDialog(mBoxView, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (null != prevRunnable) {
                    prevRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (null != postRunnable) {
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Mirrors the show path: the background fades out over the scale-down's duration, and
        // postRunnable runs only once the box animation ends.
        AnimationHelper.AlphaView(mDarkBgView, 1.0f, 0.0f, scaleAnim.getDuration(), true, null);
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
        View menuItemView = LayoutInflater.from(mController.getContext()).inflate(R.layout.general__dk_spirt_menu_item_view_at_hd, null);
        DkLabelView textView = (DkLabelView) menuItemView.findViewById(R.id.general__shared_spirt_menu_item_view__text);
        // A zero resource id means no icon; otherwise the drawable sits left of the text with 10
        // dp of padding, converted to pixels.
        if (iconResId != 0) {
            textView.setCompoundDrawablesWithIntrinsicBounds(mController.getResources().getDrawable(iconResId), null, null, null);
            textView.setCompoundDrawablePadding(PublicFunc.dip2px(mController.getContext(), 10.0f));
        }
        textView.setText(text);
        return menuItemView;
    }
}
