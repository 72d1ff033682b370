/*
 * Tracks the lifecycle of a typesetting result with three flags that this class only ever sets
 * from false to true. done also marks the result handled. A discarded result becomes handled when
 * the pending-request scan reaches it, and later scans skip it.
 */
package com.evlerio.reader.domain.document.pdf;

public class PdfTypesettingResult {
    private boolean mIsHandled = false;
    private boolean mIsDone = false;
    private boolean mIsDiscarded = false;

    public boolean isHandled() {
        return mIsHandled;
    }

    public boolean isDone() {
        return mIsDone;
    }

    public boolean isDiscarded() {
        return mIsDiscarded;
    }

    public void handled() {
        mIsHandled = true;
    }

    public void done() {
        mIsDone = true;
        mIsHandled = true;
    }

    public void discard() {
        mIsDiscarded = true;
    }
}
