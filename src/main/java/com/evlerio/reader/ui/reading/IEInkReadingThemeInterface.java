/*
 * Supplies a reading theme's page background drawable, page text color and status color.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.drawable.Drawable;

public interface IEInkReadingThemeInterface {
    public Drawable getPageBackground();
    
    public int getPageTextColor();
    
    public int getStatusColor();
}
