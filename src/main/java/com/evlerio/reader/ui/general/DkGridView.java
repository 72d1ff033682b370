package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

import com.evlerio.core.ui.GridItemsView;

/**
 * The reader's grid of items: a core {@link GridItemsView} with the reader's defaults
 * (no row dividers, vertical scroll bar hidden, no fading edge).
 */
public class DkGridView extends GridItemsView {
    public DkGridView(Context context) {
        this(context, null);
    }

    public DkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setVerticalFadingEdgeEnabled(false);
    }
}
