/*
 * Sends each list item position's exposure through AutoLogManager.onView at most once, remembering
 * the reported positions in a set for this logger's lifetime.
 */
package com.evlerio.reader.domain.statistics.auto.processor;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ItemViewExposeLogger {

    private final Set<Integer> mExposeReportedSet;
    private final AutoLogManager mAutoLogManager;

    public ItemViewExposeLogger(AutoLogManager autoLogManager) {
        mAutoLogManager = autoLogManager;
        mExposeReportedSet = new HashSet<>();
    }

    /**
     * The position is marked before logging, so a failed onView is not retried. Positions are
     * never removed, so new data shown at a position that was already reported is not logged
     * again.
     */
    public void onView(int position, View v, HashMap<String, String> extra) {
        try {
            if (mExposeReportedSet.contains(position)) {
                return;
            }
            mExposeReportedSet.add(position);
            mAutoLogManager.onView(v, extra);
        } catch (Throwable ignore) {

        }

    }
}
