package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page seeker of the reading screen's lists: the list's page number with buttons to the
 * first and last page.
 */
public class DkListPager extends ListPager {
    public DkListPager(Context context) {
        super(context);
    }

    public DkListPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
