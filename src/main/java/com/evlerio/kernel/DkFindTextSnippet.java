package com.evlerio.kernel;

/**
 * A piece of text around a search hit; the hit runs from mMatchStartPos to mMatchEndPos in it.
 */
public class DkFindTextSnippet {
    public String mSnippetText = "";
    public int mMatchStartPos = 0;
    public int mMatchEndPos = 0;
}
