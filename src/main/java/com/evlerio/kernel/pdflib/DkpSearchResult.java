package com.evlerio.kernel.pdflib;

import com.evlerio.kernel.DkFlowPosition;

/**
 * A search hit on a page: its range and the text around it.
 */
public class DkpSearchResult {
    public DkFlowPosition mMatchStartPos = new DkFlowPosition();
    public DkFlowPosition mMatchEndPos = new DkFlowPosition();
    public String mSnippetText = "";
    public int mStartPosInSnippet = 0;
    public int mEndPosInSnippet = 0;
}
