/*
 * An abstract audio or video item with a title, poster bitmaps and an array of media sources.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;

public abstract class Media {

    public abstract boolean isAudio();

    public abstract boolean isVideo();

    public abstract String getTitle();

    public abstract Bitmap[] getPosterBitmaps();

    public abstract MediaSource[] getMediaSources();
}
