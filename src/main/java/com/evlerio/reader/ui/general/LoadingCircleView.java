/*
 * Shows a looping frame animation in one inflated ImageView and serves as a StoreLoading, whose
 * show and hide toggle this view's visibility. setLoadingStyle swaps the image and the background
 * between a normal set and a comic set. The visibility and detach callbacks start or stop the
 * frames, so the animation plays only while the view reports itself visible.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.store.StoreLoading;
import com.evlerio.store.R;

public class LoadingCircleView extends FrameLayout implements StoreLoading {
    /**
     * Starts null, so the constructor's first setLoadingStyle call always loads drawables; later
     * calls with the current style return early.
     */
    private LoadingStyle mStyle = null;
    private final ImageView mCircleView;

    public enum LoadingStyle {
        NORMAL, COMIC
    }

    public LoadingCircleView(Context context) {
        this(context, null);
    }

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCircleView = (ImageView) LayoutInflater.from(getContext()).inflate(
                R.layout.general__loading_circle_view, this, false);
        addView(mCircleView);

        setLoadingStyle(LoadingStyle.NORMAL);
    }

    public void setLoadingStyle(LoadingStyle style) {
        if (mStyle != null && mStyle == style) {
            return;
        }
        // Clears any view animation before the drawables are replaced.
        mCircleView.clearAnimation();
        mStyle = style;
        AnimationDrawable loading = null;
        if (mStyle == LoadingStyle.COMIC) {
            // Comic style removes the circle background, while normal style sets its own
            // background drawable.
            mCircleView.setBackgroundDrawable(null);
            loading = (AnimationDrawable) getResources().getDrawable(R.drawable.general__shared__comic_loading);
        } else {
            mCircleView
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.general__shared__loading_circle_background));
            loading = (AnimationDrawable) getResources().getDrawable(R.drawable.general__shared__loading_circle);
        }
        // The new AnimationDrawable is not started here; onVisibilityChanged starts it when the
        // view is visible.
        mCircleView.setImageDrawable(loading);
    }

    public LoadingStyle getLoadingStyle() {
        return mStyle;
    }

    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mCircleView != null && mCircleView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) mCircleView.getDrawable();
            // The reported visibility and UiUtils.getGlobalVisibility of the changed view must
            // both be VISIBLE; any other combination stops the frames.
            if (visibility == View.VISIBLE && UiUtils.getGlobalVisibility(changedView) == View.VISIBLE) {
                animation.start();
            } else {
                animation.stop();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frames when the view leaves the window, whatever its visibility.
        if (mCircleView != null && mCircleView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) mCircleView.getDrawable();
            animation.stop();
        }
    }

    @Override
    public View contentView() {
        // Returns this view as the content view the StoreLoading contract asks for.
        return this;
    }
}
