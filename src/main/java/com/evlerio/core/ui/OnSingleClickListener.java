package com.evlerio.core.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that takes one click at a time: clicks coming quicker than the interval after
 * the last taken one are dropped.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    private static final long MIN_INTERVAL = 600;
    private long mLastClickTime = 0;

    @Override
    public final void onClick(View view) {
        long now = SystemClock.uptimeMillis();
        if (mLastClickTime != 0 && now - mLastClickTime < MIN_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(view);
    }

    public abstract void onSingleClick(View view);
}
