/*
 * Progress flags of a typesetting request: done() also marks it handled, while discard() only
 * flags it until the pending scan marks it handled.
 */
package com.evlerio.reader.domain.document.epub;

class EpubTypesettingResult {
    private boolean mIsHandled = false;
    private boolean mIsDone = false;
    private boolean mIsDiscarded = false;
    
    public boolean isHandled() {return mIsHandled;}
    public boolean isDone() {return mIsDone;}
    public boolean isDiscarded() {return mIsDiscarded;}
    
    public void handled() {mIsHandled = true;}
    public void done() {mIsDone = true; mIsHandled = true;}
    public void discard() {mIsDiscarded = true;}
}
