package com.evlerio.reader.ui.reading;

import com.evlerio.reader.domain.document.PageAnchor;

/**
 * ReadingFeature accepts these through addReadingListener and drops them through
 * removeReadingListener.
 */
public interface ReadingListener {
    void onCurrentPageChanged(ReadingFeature readingFeature, PageAnchor pageAnchor, PageAnchor pageAnchor2);

    void onReadingModeChanged(ReadingFeature readingFeature, int i, int i2);
}
