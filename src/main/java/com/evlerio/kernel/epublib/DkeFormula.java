package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * A formula on a page.
 */
public class DkeFormula {
    public DkBox mBoundingBox = new DkBox();
}
