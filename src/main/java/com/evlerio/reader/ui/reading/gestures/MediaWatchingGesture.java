/*
 * On a tap over a ready page, asks the reading feature whether a media item lies under the point.
 * If one does, it shows a short toast with the reading__video_play__tip string and calls
 * breakDetecting(true). An inner TapGesture recognizes the tap. Events reach it only when the
 * listener implements this class's GestureListener and the current page is ready.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.readercore.R;

public class MediaWatchingGesture extends ViewGesture {
    private final TapGesture mTapGesture = new TapGesture();
    private final ReadingFeature mReadingFeature;

    public MediaWatchingGesture(ReadingFeature feature) {
        mReadingFeature = feature;
    }

    @Override
    protected void doRestart(View view, boolean clearHistory) {
        mTapGesture.restart(view, clearHistory);
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        // A listener of any other type switches detection off for this gesture.
        if (!(l instanceof GestureListener)) {
            keepDetecting(false);
            return;
        }
        final GestureListener listener = (GestureListener) l;

        // On a page that isn't ready, the event skips the tap detector, and keepDetecting is left
        // unchanged.
        if (!mReadingFeature.getCurrentPage().isReady()) {
            return;
        }

        mTapGesture.detect(view, event, detectStart, new TapGesture.GestureListener() {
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
            public void onTap(ViewGesture gesture, View view, PointF point) {
                // Rounded to integers for the hit test, so (99.5, 40.2) becomes (100, 40).
                Point p = new Point(Math.round(point.x), Math.round(point.y));
                // The result pairs the hit page view with the media index on it, or is null when
                // no media is under the point.
                Pair<DocPageView, Integer> videoPage = mReadingFeature.hitTestMedia(p);
                if(videoPage != null){
                    Rect bounds = videoPage.first.getPageDrawable().getMediaBounds(videoPage.second);

                    // The toast uses DkApp's attach context for both the toast and the string
                    // lookup, not the touched view's context.
                    DkToast.makeText(DkApp.get().getAttachContext(), DkApp.get().getAttachContext().getResources().getString(R.string.reading__video_play__tip), Toast.LENGTH_SHORT).show();
                    breakDetecting(true);
                }
            }
        });
    }

    /**
     * Takes the same page-and-index pair that hitTestMedia returns, plus a rect.
     */
    public interface GestureListener extends ViewGesture.GestureListener {
        void onPlayMedia(Pair<DocPageView,Integer> videoPage, Rect rect);
    }
}
