package com.evlerio.reader.ui.reading;

import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

/**
 * How many page turns pass between two full refreshes of an e-ink screen; NONE never refreshes fully.
 */
public enum ScreenRefreshInterval {
    NONE(0),
    ONE(1),
    FIVE(5),
    TEN(10),
    TWENTY(20);

    private final int mPages;

    ScreenRefreshInterval(int pages) {
        mPages = pages;
    }

    public int getRefreshInterval() {
        return mPages;
    }

    public int getPages() {
        return mPages;
    }

    public String getPrefMessage() {
        if (mPages == 0) {
            return DkApp.get().getString(R.string.reading__refresh_interval_never);
        }
        return DkApp.get().getString(R.string.reading__refresh_interval_pages, mPages);
    }
}
