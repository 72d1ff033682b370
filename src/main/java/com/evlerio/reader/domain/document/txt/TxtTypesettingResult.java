/*
 * Three flags tracking a typesetting request's life: handled, done and discarded. done() also
 * marks it handled, while discard() leaves handled unset so the request scan marks it itself.
 */
package com.evlerio.reader.domain.document.txt;

public class TxtTypesettingResult {
    private boolean mIsHandled = false;
    private boolean mIsDone = false;
    private boolean mIsDiscarded = false;

    public boolean isHandled() {
        return this.mIsHandled;
    }

    public boolean isDone() {
        return this.mIsDone;
    }

    public boolean isDiscarded() {
        return this.mIsDiscarded;
    }

    public void handled() {
        this.mIsHandled = true;
    }

    public void done() {
        this.mIsDone = true;
        this.mIsHandled = true;
    }

    public void discard() {
        this.mIsDiscarded = true;
    }
}
