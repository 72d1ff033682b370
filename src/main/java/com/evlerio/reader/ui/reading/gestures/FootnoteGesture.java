/*
 * Opens a footnote when a tap lands on one. A TapGesture detects the tap, and
 * ReadingFeature.hitTestFootnote returns the page view and an Integer for the point. That pair
 * goes to the nested GestureListener, which must be the listener passed to doDetect.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class FootnoteGesture extends ViewGesture {
    private final TapGesture mTapGesture = new TapGesture();
    private final ReadingFeature mReadingFeature;

    public FootnoteGesture(ReadingFeature readingFeature) {
        this.mReadingFeature = readingFeature;
    }

    protected void doRestart(View view, boolean forceMode) {
        this.mTapGesture.restart(view, forceMode);
    }

    protected void doDetect(View view, MotionEvent event, boolean forceMode, ViewGesture.GestureListener listener) {
        // Any other listener type cannot receive the footnote, so detection stops.
        if (!(listener instanceof FootnoteGesture.GestureListener)) {
            this.keepDetecting(false);
        } else {
            final FootnoteGesture.GestureListener footnoteListener = (FootnoteGesture.GestureListener) listener;
            this.mTapGesture.detect(view, event, forceMode, new TapGesture.GestureListener() {
                public void onTouchDown(View view, PointF touchDownPoint) {
                }

                public void onTouchUp(View view, PointF touchUpPoint) {
                }

                public void onTouchCancel(View view, PointF touchCancelPoint) {
                }

                public void onTap(ViewGesture gesture, View view, PointF point) {
                    // The tap is truncated to integer pixels, and 20 dip converted by
                    // UiUtils.dip2px is passed as the hit test's second argument.
                    Pair<DocPageView, Integer> pair = FootnoteGesture.this.mReadingFeature.hitTestFootnote(new Point((int) point.x, (int) point.y), UiUtils.dip2px(view.getContext(), 20.0F));
                    // A null pair means no footnote was hit, and the detection state is then left
                    // unchanged.
                    if (pair != null) {
                        footnoteListener.onShowFootnote(pair);
                        FootnoteGesture.this.breakDetecting(true);
                    }

                }
            });
        }
    }

    public interface GestureListener extends ViewGesture.GestureListener {
        void onShowFootnote(Pair<DocPageView, Integer> footnote);
    }
}
