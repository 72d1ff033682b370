/*
 * Declares the integer layout measurements a UI theme supplies for page headers and page padding.
 */
package com.evlerio.reader.ui;

public interface Theme {
    public int getHeaderPaddingTop();

    public int getPageHeaderHeight();

    public int getPageHeaderPaddingTop();

    public int getPagePaddingLeft();

    public int getPagePaddingRight();

    public int getPagePaddingBottom();
}
