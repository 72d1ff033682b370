/*
 * Feature that supplies the drawable and the height used for a page header.
 */
package com.evlerio.reader.ui.theme;

import android.graphics.drawable.Drawable;

import com.evlerio.core.app.Feature;

public interface PageHeaderStyle extends Feature {
    Drawable getHeaderBackground();

    int getHeaderHeight();
}
