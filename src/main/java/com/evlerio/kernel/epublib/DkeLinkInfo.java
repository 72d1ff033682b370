package com.evlerio.kernel.epublib;

/**
 * A link on a page: its type (1 inside the book), target file and anchor, and target file type.
 */
public class DkeLinkInfo {
    public int mLinkType = 0;
    public String mLinkTarget = "";
    public String mLinkAnchor = "";
    public int mFileType = 0;
}
