/*
 * An abstract picture that holds several indexed pictures, one of them marked as showing. It also
 * exposes a background drawable, its own width and height, the bounds of all pictures and of each
 * one, and a text hit test that takes two points.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public abstract class Gallery implements Picture {

    public abstract Drawable getBackgroundDrawable();

    public abstract int getShowingPictureIndex();

    public abstract void setShowingPictureIndex(int index);

    public abstract int getPictureCount();

    public abstract Picture getPicture(int index);

    public abstract Rect getPicturesBounds();

    public abstract Rect getPictureBounds(int index);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract TextAnchor hitTestText(Point point, Point point1);
}
