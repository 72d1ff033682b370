/*
 * Builds and animates a pop-up menu panel over a darkened background for the bookshelf. The
 * constructor inflates one layout, keeps references to its page box, item container, extra area
 * and dark background, and makes a tap on the background ask the controller to go back.
 * onShowSpirt and onHideSpirt scale the page box around its bottom-right corner while fading the
 * background, and run the caller's callbacks at the start and end of the scale. createMenuItems
 * inflates single menu rows for callers to place in the menu view.
 */
package com.evlerio.reader.ui.bookshelf;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.evlerio.core.app.Controller;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.ISpirtMenuContentPresenter;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.reader.ui.general.drag.AnimationHelper;
import com.evlerio.readercore.R;

public class ShelfMenuPresenter implements ISpirtMenuContentPresenter {
    private final Controller mController;
    private final ViewGroup mContentView;
    private final ViewGroup mPageView;
    private final ViewGroup mMenuView;
    private final ViewGroup mExtraView;
    private final View mDarkBgView;
    private final BoxView mBoxView;
    public ShelfMenuPresenter(Controller controller){
        mController = controller;

        mContentView = (ViewGroup) LayoutInflater.from(mController.getContext()).inflate(R.layout.bookshelf__spirt_menu_view_at_hd, null);
        // mBoxView and mPageView are looked up with the same id, so both fields refer to one
        // BoxView.
        mBoxView = (BoxView) mContentView.findViewById(R.id.general__spirt_mene_view__page);
        mDarkBgView = mContentView.findViewById(R.id.general__spirt_mene_view__dark_bg);
        mPageView = (BoxView) mContentView.findViewById(R.id.general__spirt_mene_view__page);
        mMenuView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_mene_view__content_items);
        mExtraView = (ViewGroup) mContentView.findViewById(R.id.general__spirt_mene_view__extra_view);

        // Caps the panel at 70% of the smaller screen side, so the cap is the same in both
        // orientations; e.g. a 1080 x 1920 screen gives round(1080 * 0.7) = 756 px.
        mBoxView.setMaxHeight(Math.round((float)Math.min(ReaderUi.getScreenHeight(mController.getContext()),
                ReaderUi.getScreenWidth(mController.getContext())) * 0.7f));

        // A tap outside the panel goes through the controller's back handling rather than closing
        // the view here.
        mDarkBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        final long duration = UiUtils.getScaledDuration(1);

        // The pivot is at (1.0, 1.0) relative to the box, so the panel grows from 40% size out of
        // its bottom-right corner.
        ScaleAnimation anim = new ScaleAnimation(
                0.4f, 1.0f,
                0.4f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(duration);
        // Fill-after keeps the end scale once the animation stops instead of snapping back to the
        // start scale.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // prevRunnable runs when the scale starts and postRunnable when it ends; either
                // one may be null.
                if(prevRunnable != null){
                    prevRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(postRunnable != null){
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mBoxView.startAnimation(anim);

        // The background fade uses the same duration as the scale, so the two end together.
        AnimationHelper.AlphaView(mDarkBgView, 0.0f, 1.0f, duration, true, null);
    }

    @Override
    public void onHideSpirt(final Runnable prevRunnable, final Runnable postRunnable) {
        final long duration = UiUtils.getScaledDuration(1);

        // The panel shrinks to 30% toward the same corner, which is smaller than the 40% it grows
        // from when shown.
        ScaleAnimation anim = new ScaleAnimation(
                1.0f, 0.3f,
                1.0f, 0.3f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(duration);
        // Fill-after keeps the panel at 30% after the hide ends, so it does not flash back to full
        // size before postRunnable runs.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(prevRunnable != null){
                    prevRunnable.run();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(postRunnable != null){
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mBoxView.startAnimation(anim);

        AnimationHelper.AlphaView(mDarkBgView, 1.0f, 0.0f, duration, true, null);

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
    public View createMenuItems(String labelStr, int iconId, boolean isFirst) {
        View v = LayoutInflater.from(mController.getContext()).inflate(R.layout.general__dk_spirt_menu_item_view, null);
        DkLabelView labelView = (DkLabelView) v.findViewById(R.id.general__shared_spirt_menu_item_view__text);
        // An icon id of 0 means no icon; any other id puts that drawable left of the text with 10
        // dp of padding.
        if (iconId != 0){
            labelView.setCompoundDrawablesWithIntrinsicBounds(mController.getResources().getDrawable(iconId),null,null,null);
            labelView.setCompoundDrawablePadding(UiUtils.dip2px(mController.getContext(), 10));
        }


        // Only the row created with isFirst keeps its top line; every later row hides it.
        if (!isFirst){
            v.findViewById(R.id.general__shared_spirt_menu_item_view__top_line).setVisibility(View.GONE);
        }

        labelView.setText(labelStr);

        return v;
    }
}
