/*
 * An animated picture whose frames can be counted, timed by index and rendered into a given
 * bitmap.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;

public interface GifImage extends Picture {

    void rendFrame(int i, Bitmap bitmap);

    int getFrameCount();

    int getFrameDuration(int i);
}
