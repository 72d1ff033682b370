/*
 * Callback through which a clicked view is reported for automatic logging.
 */
package com.evlerio.reader.domain.statistics.auto.processor;

import android.view.View;

public interface AutoLogProcessor {
    void onClick(View view);
}
