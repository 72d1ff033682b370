package com.evlerio.kernel;

/**
 * A point on a page.
 */
public class DkPos {
    public float mX = 0;
    public float mY = 0;

    public DkPos() {
    }

    public DkPos(float x, float y) {
        mX = x;
        mY = y;
    }
}
