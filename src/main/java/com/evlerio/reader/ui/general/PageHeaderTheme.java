/*
 * Supplies a page header's background and height, and whether it shows close or back buttons.
 */
package com.evlerio.reader.ui.general;

import android.graphics.drawable.Drawable;

public interface PageHeaderTheme {
    Drawable getHeaderBackground();

    int getHeaderHeight();

    boolean hasCloseButton();

    boolean hasBackButton();
}
