package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * A table on a page that can be opened on its own.
 */
public class DkeInteractiveTable {
    public DkBox mBoundingBox = new DkBox();
}
