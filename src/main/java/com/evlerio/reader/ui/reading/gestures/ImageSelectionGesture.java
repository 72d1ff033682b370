/*
 * Detects a long press on a ready page and reports the image under it. The checks run in order:
 * the picture a gallery is currently showing, then an illustration, then a poster. An inner
 * LongPressGesture receives each event, and its onLongPress callback runs the hit tests against
 * the current page drawable. The first match goes to the listener with its bounds, and the gesture
 * then calls breakDetecting(true) and holdDetecting(true). Illustration and Poster values are
 * passed where a Picture is expected, so both are assignable to Picture.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.LongPressGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.Illustration;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class ImageSelectionGesture extends ViewGesture {
    private final LongPressGesture mLongPressGesture = new LongPressGesture();
    private final ReadingFeature mReadingFeature;

    public ImageSelectionGesture(ReadingFeature feature) {
        mReadingFeature = feature;
    }

    @Override
    protected void doRestart(View view, boolean clearHistory) {
        mLongPressGesture.restart(view, clearHistory);
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        // A listener of any other type switches detection off, since it can't receive
        // onImageSelected.
        if (!(l instanceof GestureListener)) {
            keepDetecting(false);
            return;
        }
        final GestureListener listener = (GestureListener) l;

        // Long presses on a page that isn't ready are ignored, and keepDetecting is left
        // unchanged.
        if (!mReadingFeature.getCurrentPage().isReady()) {
            return;
        }

        mLongPressGesture.detect(view, event, detectStart, new LongPressGesture.GestureListener() {
            @Override
            public void onTouchCancel(View view, PointF point) {
            }

            @Override
            public void onTouchDown(View view, PointF point) {
            }

            @Override
            public void onTouchUp(View view, PointF point) {
            }

            @Override
            public void onLongPress(View view, PointF point) {
                // Touch coordinates are truncated by the int casts below, so (10.9, 5.2) is tested
                // as (10, 5).
                PageDrawable page = mReadingFeature.getCurrentPageDrawable();
                // A negative index means there is no gallery under the point.
                int index = page.hitTestGallery(new Point((int) point.x, (int) point.y));
                if (index >= 0) {
                    Gallery gallery = page.getGallery(index);
                    Rect bounds = page.getGalleryBounds(index);
                    // getPicturesBounds is relative to the gallery, so a copy is shifted by the
                    // gallery's top-left corner. Copying leaves the gallery's own rect unchanged.
                    // For example, pictures at (0,0,100,80) in a gallery at left 20, top 50 become
                    // (20,50,120,130).
                    Rect picturesBounds = new Rect(gallery.getPicturesBounds());
                    picturesBounds.offset(bounds.left, bounds.top);
                    // A press inside the gallery but outside its picture area falls through to the
                    // illustration and poster tests.
                    if (picturesBounds.contains((int) point.x, (int) point.y)) {
                        // Only the picture currently showing is reported, not the gallery as a
                        // whole.
                        int pictureIndex = gallery.getShowingPictureIndex();
                        Picture picture = gallery.getPicture(pictureIndex);
                        listener.onImageSelected(picture, picturesBounds);

                        breakDetecting(true);
                        holdDetecting(true);
                        return;
                    }
                }

                index = page.hitTestIllustration(new Point((int) point.x, (int) point.y));
                if (index >= 0) {
                    Illustration illustration = page.getIllustration(index);
                    Rect illustrationBounds = page.getIllustrationBounds(index);
                    // Illustrations are not reported when isDkStoreBook() is true, and the search
                    // moves on to posters.
                    if (!mReadingFeature.getReadingBook().isDkStoreBook()) {
                        listener.onImageSelected(illustration, illustrationBounds);

                        breakDetecting(true);
                        holdDetecting(true);
                        return;
                    }
                }

                // Posters are tried last, under the same isDkStoreBook rule. If nothing matches,
                // the long press ends with no callback.
                index = page.hitTestPoster(new Point((int) point.x, (int) point.y));

                if (index >= 0) {
                    Poster poster = page.getPoster(index);
                    Rect posterBounds = page.getPosterBounds(index);
                    if (!mReadingFeature.getReadingBook().isDkStoreBook()) {
                        listener.onImageSelected(poster, posterBounds);

                        breakDetecting(true);
                        holdDetecting(true);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Bounds are the shifted picture area for galleries and the page's own bounds for
     * illustrations and posters.
     */
    public interface GestureListener extends ViewGesture.GestureListener {
        void onImageSelected(Picture picture, Rect bounds);
    }
}
