/*
 * Tracks a typesetting outcome with three flags that start false and can only be set, never
 * cleared. done() also marks the result handled, while discard() sets only its own flag and leaves
 * the other two as they are.
 */
package com.evlerio.reader.domain.document.sbk;

public class SbkTypesettingResult {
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
