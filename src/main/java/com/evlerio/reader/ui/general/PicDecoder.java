/*
 * Decodes the image named by a source string into a Bitmap, given a config and an effect string.
 */
package com.evlerio.reader.ui.general;

import android.graphics.Bitmap;

public interface PicDecoder {

    public Bitmap decodePic(String src, Bitmap.Config config, String effect);
}
