/*
 * Loading indicator that inflates the general loading layout into itself and hands itself out
 * through contentView. show loads the loading AnimationDrawable, sets it as the inner animation
 * view's background, starts it and makes the view visible. hide calls clearAnimation on that inner
 * view and sets the whole view GONE.
 */
package com.evlerio.home.store.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.evlerio.home.R;
import com.evlerio.reader.ui.store.StoreLoading;

public class StoreLoadingView extends FrameLayout implements StoreLoading {
    public StoreLoadingView(@NonNull Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.general__loading_view, this, true);
    }

    @Override
    public void show() {
        View view = findViewById(R.id.general__loading_animation__view);
        AnimationDrawable animation = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.general__loading__animation);
        view.setBackground(animation);
        animation.start();
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        View view = findViewById(R.id.general__loading_animation__view);
        view.clearAnimation();
        setVisibility(GONE);
    }

    @Override
    public View contentView() {
        return this;
    }
}
