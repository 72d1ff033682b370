/*
 * Callback interface receiving a ReadingFeature's page changes and reading-mode changes, each with
 * old and new values.
 */
package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.PageAnchor;

public interface ReadingListener {
    void onCurrentPageChanged(ReadingFeature readingFeature, PageAnchor oldAnchor, PageAnchor newAnchor);

    void onReadingModeChanged(ReadingFeature readingFeature, int oldMode, int newMode);
}
