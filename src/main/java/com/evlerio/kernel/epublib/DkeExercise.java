package com.evlerio.kernel.epublib;

import com.evlerio.kernel.DkBox;

/**
 * An exercise block on a page.
 */
public class DkeExercise {
    public DkBox mBoundingBox = new DkBox();
}
