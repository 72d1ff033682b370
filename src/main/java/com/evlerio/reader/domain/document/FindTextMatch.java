/*
 * A single search hit: its anchor, plus the start and end of the hit within the snippet text.
 */
package com.evlerio.reader.domain.document;

public class FindTextMatch {

    public TextAnchor mTextAnchor;
    public int mStartPosInSnippet;
    public int mEndPosInSnippet;
    public String mSnippetText;
}
