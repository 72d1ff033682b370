package com.evlerio.reader.domain.store;

/**
 * One entry of a book's table of contents in the store: title, depth and whether it can be read
 * in the trial.
 */
public class DkStoreBookTocInfo {
    public String mTitle = "";
    public int mLevel = 0;
    public boolean mTrial = false;

    public DkStoreBookTocInfo() {
    }
}
