package com.evlerio.core.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A box whose content fills the whole window, with nothing dimmed behind it.
 */
public class FullScreenDialogBox extends CancelableDialogBox {
    public FullScreenDialogBox(Context context) {
        super(context);
        setGravity(Gravity.FILL);
        setDimAmount(0.0f);
        setCancelOnTouchOutside(false);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
