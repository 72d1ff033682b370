/*
 * Shows a looping frame animation in one inflated ImageView, with a normal and a comic style.
 * setLoadingStyle replaces the image and background drawables. onVisibilityChanged starts the
 * frames only when the view is visible and stops them otherwise, and detaching from the window
 * always stops them.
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
import com.evlerio.readercore.R;

public class LoadingCircleViewCore extends FrameLayout {
    /**
     * Null until the constructor applies NORMAL, so that first call always loads drawables;
     * repeating the current style is then a no-op.
     */
    private LoadingStyle mStyle = null;
    private final ImageView mCircleView;

    public enum LoadingStyle {
        NORMAL, COMIC
    }

    public LoadingCircleViewCore(Context context) {
        this(context, null);
    }

    public LoadingCircleViewCore(Context context, AttributeSet attrs) {
        super(context, attrs);

        mCircleView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.general__loading_circle_view, this,
                false);
        addView(mCircleView);

        setLoadingStyle(LoadingStyle.NORMAL);
    }

    public void setLoadingStyle(LoadingStyle style) {
        if (mStyle != null && mStyle == style) {
            return;
        }
        // Clears any view animation before the drawables are swapped.
        mCircleView.clearAnimation();
        mStyle = style;
        AnimationDrawable loading = null;
        if (mStyle == LoadingStyle.COMIC) {
            // Comic style shows its frames with no background, while normal style adds a circle
            // background behind the frames.
            mCircleView.setBackgroundDrawable(null);
            loading = (AnimationDrawable) getResources().getDrawable(R.drawable.general__shared__comic_loading);
        } else {
            mCircleView.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.general__shared__loading_circle_background));
            loading = (AnimationDrawable) getResources().getDrawable(R.drawable.general__shared__loading_circle);
        }
        // Setting the drawable does not start it; playback waits for onVisibilityChanged.
        mCircleView.setImageDrawable(loading);
    }

    public LoadingStyle getLoadingStyle() {
        return mStyle;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mCircleView != null && mCircleView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) mCircleView.getDrawable();
            // The new visibility and UiUtils.getGlobalVisibility of the changed view must both be
            // VISIBLE to play; otherwise the frames stop.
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
        // Detaching stops the frames even if the view is still marked visible.
        if (mCircleView != null && mCircleView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) mCircleView.getDrawable();
            animation.stop();
        }
    }
}
