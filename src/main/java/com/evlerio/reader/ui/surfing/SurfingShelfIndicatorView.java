/*
 * A frame that inflates the shelf indicator layout into itself on construction, making the
 * layout's views its direct children.
 */
package com.evlerio.reader.ui.surfing;

import android.content.Context;
import android.widget.FrameLayout;

import com.evlerio.readercore.R;

public class SurfingShelfIndicatorView extends FrameLayout {

    public SurfingShelfIndicatorView(Context context) {
        super(context);
        inflate(context, R.layout.surfing__shelf_indicator_view, this);
    }

    public void setShowLoadingBar(boolean showLoadingBar) {
    }
}
