package com.evlerio.kernel.epublib;

/**
 * A position in a flowing book as the table of contents reports it.
 */
public class DKFlowPosition {
    public long chapterIndex = 0;
    public long paraIndex = 0;
    public long atomIndex = 0;
}
