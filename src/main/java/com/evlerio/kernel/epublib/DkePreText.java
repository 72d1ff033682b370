package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;

/**
 * A preformatted block on a page: its range, box, widest line and its own laid-out text.
 */
public class DkePreText {
    public DkFlowPosition mStartPos = new DkFlowPosition();
    public DkFlowPosition mEndPos = new DkFlowPosition();
    public DkBox mBoundingBox = new DkBox();
    public int mMaxWidth = 0;
    public DkeFlexPage mPrePage = null;
}
