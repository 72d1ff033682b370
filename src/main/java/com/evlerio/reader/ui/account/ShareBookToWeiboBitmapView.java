/*
 * Abstract FrameLayout base for share bitmap views that paints a fixed off-white background and
 * makes subclasses report redraw need and expose a reason TextView.
 */
package com.evlerio.reader.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class ShareBookToWeiboBitmapView extends FrameLayout {
    public ShareBookToWeiboBitmapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(250, 247, 242));
    }

    public abstract boolean isNeedReDraw();

    public abstract TextView getReasonView();
}
