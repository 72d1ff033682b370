/*
 * Contract for blurring a source bitmap by a radius, returning a bitmap.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;

interface BlurProcess {
    Bitmap blur(Bitmap src, float radius);
}
