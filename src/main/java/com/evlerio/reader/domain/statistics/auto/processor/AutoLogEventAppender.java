package com.evlerio.reader.domain.statistics.auto.processor;

import android.view.View;

/**
 * Makes the clicks of a view tree reach the auto log.
 */
public interface AutoLogEventAppender {
    void appendToView(View view);
}
