/*
 * Tracks a typesetting request's lifecycle with three flags. done also sets handled, while discard
 * sets only its own flag until the queue scan marks the result handled.
 */
package com.evlerio.reader.domain.document.mobi;

public class MobiTypesettingResult {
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

    /**
     * Setting handled here makes the queue scan skip finished results.
     */
    public void done() {
        mIsDone = true;
        mIsHandled = true;
    }

    public void discard() {
        mIsDiscarded = true;
    }
}
