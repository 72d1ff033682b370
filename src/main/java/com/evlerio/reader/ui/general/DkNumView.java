package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A label showing a number, its digits of equal width.
 */
public class DkNumView extends DkLabelView {
    public DkNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContentMode(ContentMode.NUM);
    }
}
