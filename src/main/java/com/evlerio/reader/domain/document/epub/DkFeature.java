package com.evlerio.reader.domain.document.epub;

/**
 * Features a store book declares, by ordinal. Comic layouts cannot be linearised into a flowing text.
 */
public enum DkFeature {
    NORMAL(true),
    FRAME_COMIC(false),
    PAGE_COMIC(false),
    VERTICAL_COMIC(false);

    private final boolean mLinearizable;

    DkFeature(boolean linearizable) {
        mLinearizable = linearizable;
    }

    public boolean isLinearizable() {
        return mLinearizable;
    }
}
