// Stand-in for the parselib MOBI/AZW3 text engine (an FBReader-derived ZL text engine), served in Java.
package com.ebook.parselib.data;

/** A search hit: the paragraph, the offset of its first character and a snippet around it. */
public class SearchTextMatch {
    public int paraIdx;
    public int offset;
    public String mSnippetText = "";
    public int mStartPosInSnippet;
    public int mEndPosInSnippet;
}
