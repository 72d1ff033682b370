package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The earlier paragraph text view, kept for the screens that still name it: a
 * {@link DkTextView}.
 */
public class deprecatedDkTextView extends DkTextView {
    public deprecatedDkTextView(Context context) {
        super(context);
    }

    public deprecatedDkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
