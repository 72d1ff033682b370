/*
 * Describes one rendered line by a start index, zero by default, and its bounding box.
 */
package com.evlerio.kernel.mobilib;

import com.evlerio.kernel.DkBox;

public class DkmRenderLineInfo {
    public int mStartIndex = 0;
    public DkBox mBoundingBox;
}
