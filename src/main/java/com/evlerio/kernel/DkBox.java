package com.evlerio.kernel;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A box on a page: left-top (mX0, mY0) and right-bottom (mX1, mY1).
 */
public class DkBox {
    public float mX0 = 0;
    public float mY0 = 0;
    public float mX1 = 0;
    public float mY1 = 0;

    public DkBox() {
    }

    public DkBox(float x0, float y0, float x1, float y1) {
        mX0 = x0;
        mY0 = y0;
        mX1 = x1;
        mY1 = y1;
    }

    public Rect toRect() {
        return new Rect(Math.round(mX0), Math.round(mY0), Math.round(mX1), Math.round(mY1));
    }

    public RectF toRectF() {
        return new RectF(mX0, mY0, mX1, mY1);
    }

    public float width() {
        return mX1 - mX0;
    }

    public float height() {
        return mY1 - mY0;
    }

    public boolean isEmpty() {
        return mX1 <= mX0 || mY1 <= mY0;
    }

    public boolean contains(float x, float y) {
        return x >= mX0 && x < mX1 && y >= mY0 && y < mY1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DkBox)) {
            return false;
        }
        DkBox b = (DkBox) o;
        return mX0 == b.mX0 && mY0 == b.mY0 && mX1 == b.mX1 && mY1 == b.mY1;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(mX0) ^ Float.floatToIntBits(mY0) * 7 ^ Float.floatToIntBits(mX1) * 31 ^ Float.floatToIntBits(mY1) * 131;
    }

    @Override
    public String toString() {
        return "[" + mX0 + ", " + mY0 + ", " + mX1 + ", " + mY1 + "]";
    }
}
