/*
 * A centered dialog with no dimming behind it, whose only content is a wrap-content
 * LoadingCircleViewCore in its default normal style.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.evlerio.core.ui.DialogBox;

public class LoadingDialogBox extends DialogBox {
    public LoadingDialogBox(Context context) {
        super(context);

        setContentView(new LoadingCircleViewCore(context), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setDimAmount(0);
    }
}
