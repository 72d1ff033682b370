package com.evlerio.kernel;

/**
 * A colour as four 0..255 channels, made from an Android ARGB int.
 */
public class DkArgbColor {
    public int mAlpha = 255;
    public int mRed = 0;
    public int mGreen = 0;
    public int mBlue = 0;

    public DkArgbColor() {
    }

    public DkArgbColor(int argb) {
        mAlpha = (argb >>> 24) & 0xff;
        mRed = (argb >> 16) & 0xff;
        mGreen = (argb >> 8) & 0xff;
        mBlue = argb & 0xff;
    }

    public int toArgb() {
        return (mAlpha << 24) | (mRed << 16) | (mGreen << 8) | mBlue;
    }
}
