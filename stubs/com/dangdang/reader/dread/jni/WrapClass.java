// Stand-in for the DangDang reader SDK: the layout settings the engine asks its host for.
package com.dangdang.reader.dread.jni;

public class WrapClass {
    public float getMarginLeft() {
        return 0;
    }

    public float getMarginTop() {
        return 0;
    }

    public float getMarginRight() {
        return 0;
    }

    public float getMarginBottom() {
        return 0;
    }

    public int getDefaultLineWordNum() {
        return 0;
    }

    public int getLineWordNum() {
        return 0;
    }

    public int getForeColor() {
        return 0xff000000;
    }

    public int getBgColor() {
        return 0xffffffff;
    }

    public boolean isPadScreenIsLarge() {
        return false;
    }

    public String getRulePath() {
        return "";
    }

    public String getDictPath() {
        return "";
    }

    public String getDefaultFontPath() {
        return "";
    }

    public String getDefaultFontName() {
        return "";
    }

    public String getHyphenPath() {
        return "";
    }

    public String getCssPath() {
        return "";
    }

    public float getPageFactor() {
        return 1.0f;
    }

    public int getScreenWidth() {
        return 0;
    }

    public int getScreenHeight() {
        return 0;
    }
}
