/*
 * Holds the searched text and its matches, which start as an empty array; discard sets a flag that
 * callers can poll to drop the result.
 */
package com.evlerio.reader.domain.document;

public class FindTextResult {

    public String mText = "";
    public FindTextMatch[] mMatches = new FindTextMatch[0];

    protected boolean mIsDiscarded = false;

    public FindTextResult(String text) {
        mText = text;
    }

    public boolean getIsDiscarded() {
        return mIsDiscarded;
    }

    public void discard() {
        mIsDiscarded = true;
    }
}
