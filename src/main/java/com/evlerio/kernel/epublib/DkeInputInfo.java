package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * An input field on a page.
 */
public class DkeInputInfo {
    public DkBox mBoundingBox = new DkBox();
}
