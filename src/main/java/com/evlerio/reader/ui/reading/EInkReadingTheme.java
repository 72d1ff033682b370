/*
 * Supplies fixed e-ink colours: a new opaque white ColorDrawable on each call for the page
 * background, opaque black text and a mid-gray status colour.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class EInkReadingTheme implements IEInkReadingThemeInterface {

    @Override
    public Drawable getPageBackground() {
        return new ColorDrawable(0xffffffff);
    }

    @Override
    public int getPageTextColor() {
        return 0xff000000;
    }

    @Override
    public int getStatusColor() {
        return 0xff888888;
    }
}
