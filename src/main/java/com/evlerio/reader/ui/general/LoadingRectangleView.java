/*
 * Inflates a loading layout and plays a frame animation set as the background of one child view.
 * The animation is started in the constructor, restarted whenever the view is attached and stopped
 * on detach.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.readercore.R;

public class LoadingRectangleView extends FrameLayout {
    private View mLoadingView;

    public LoadingRectangleView(Context context) {
        super(context);
        mLoadingView = LayoutInflater.from(getContext()).inflate(
                R.layout.general__loading_view, this, false);
        addView(mLoadingView);
        View animationView = findViewById(R.id.general__loading_animation__view);
        // A fresh drawable is loaded and started at once, without waiting for the view to be
        // attached.
        AnimationDrawable animation = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.general__loading__animation);
        animationView.setBackground(animation);
        animation.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View animationView = findViewById(R.id.general__loading_animation__view);
        // The view is looked up by id on each callback; if it is missing, or its background is no
        // longer an AnimationDrawable, nothing is started.
        if (null != animationView && animationView.getBackground() instanceof AnimationDrawable) {
            ((AnimationDrawable) animationView.getBackground()).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        View animationView = findViewById(R.id.general__loading_animation__view);
        if(null != animationView){
            // clearAnimation removes view animations only, so the background frames are stopped
            // separately; a later attach restarts them.
            animationView.clearAnimation();
            if (animationView.getBackground() instanceof AnimationDrawable) {
                ((AnimationDrawable) animationView.getBackground()).stop();
            }
        }
    }
}
