package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A long text shown as a scrolling list of its paragraphs: the home screen's
 * {@link com.evlerio.home.common.DkListTextView}, under the name the reader's screens use.
 */
public class DkListTextView extends com.evlerio.home.common.DkListTextView {
    public DkListTextView(Context context) {
        super(context);
    }

    public DkListTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
