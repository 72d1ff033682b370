/*
 * A cancelable loading dialog with an undimmed background, an animated loading indicator and an
 * optional title. A close button dismisses it, but that button shows only while a touch outside
 * does not cancel. Each show() starts a fresh frame animation on the indicator view.
 */
package com.evlerio.common.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.readerbase.R;

public class LoadingDialog extends CancelableDialogBox implements LoadingDialogFeature {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.general__loading_view);
        // 0.0f leaves the screen behind the dialog undimmed.
        setDimAmount(0.0f);
        findViewById(R.id.general__loading_view__close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setCancelOnTouchOutside(boolean cancel) {
        super.setCancelOnTouchOutside(cancel);
        View closeView = findViewById(R.id.general__loading_view__close_btn);
        // The close button appears only when touching outside does not cancel, so there is always
        // one way to leave the dialog.
        if (cancel) {
            closeView.setVisibility(View.GONE);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show() {
        super.show();
        View view = findViewById(R.id.general__loading_animation__view);
        // A new drawable is fetched on every show and started after it becomes the background, so
        // each showing animates from the first frame.
        AnimationDrawable animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.general__loading__animation);
        view.setBackground(animationDrawable);
        animationDrawable.start();
    }

    @Override
    public void close() {
        findViewById(R.id.general__loading_animation__view).clearAnimation();
        super.close();
    }

    @Override
    public void setShowTitle(String title) {
        // Null or empty titles keep whatever title text the layout already shows.
        if (TextUtils.isEmpty(title)) {
            return;
        }
        ((TextView) findViewById(R.id.general__loading_view__title)).setText(title);
    }
}
