package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-style text label. In {@link ContentMode#NUM} its digits take equal widths, so changing
 * numbers (page numbers, counts) don't make the text jump.
 */
public class DkLabelView extends TextView {
    public enum ContentMode {
        TEXT,
        NUM
    }

    private ContentMode mContentMode = ContentMode.TEXT;

    public DkLabelView(Context context) {
        this(context, null);
    }

    public DkLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DkLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContentMode getContentMode() {
        return mContentMode;
    }

    public void setContentMode(ContentMode mode) {
        if (mContentMode == mode) {
            return;
        }
        mContentMode = mode;
        setFontFeatureSettings(mode == ContentMode.NUM ? "tnum" : null);
    }
}
