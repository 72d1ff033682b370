/*
 * Turns a tap on a ready page into a hyperlink lookup and hands any link found to the listener.
 * Each touch event goes to an inner TapGesture. When that detector reports a tap, the point is
 * rounded to integers and tested against the current page drawable. If nothing is hit, the test is
 * retried half a font size above and then below the point. A found link is passed to
 * onShowHyperlink, and then breakDetecting(true) is called.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class HyperlinkGesture extends ViewGesture {
    private final TapGesture mTapGesture = new TapGesture();
    private final ReadingFeature mReadingFeature;

    public HyperlinkGesture(ReadingFeature feature) {
        mReadingFeature = feature;
    }

    @Override
    protected void doRestart(View view, boolean clearHistory) {
        mTapGesture.restart(view, clearHistory);
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        // Only a listener that implements this class's GestureListener can receive links. Any
        // other listener switches detection off for this gesture.
        if (!(l instanceof GestureListener)) {
            keepDetecting(false);
            return;
        }
        final GestureListener listener = (GestureListener) l;

        // While the page isn't ready, the event is dropped before it reaches the tap detector, and
        // keepDetecting is left as it was.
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
                // The drawable hit-tests integer points, so the tap is rounded. For example,
                // (10.6, 20.4) becomes (11, 20).
                Point p = new Point(Math.round(point.x), Math.round(point.y));
                Hyperlink hyperlink = hitTestHyperlink(p);
                if (hyperlink != null) {
                    listener.onShowHyperlink(HyperlinkGesture.this, view, hyperlink);

                    breakDetecting(true);
                }
            }
        });
    }

    /**
     * Returns null when there is no page drawable or when none of the three probes lands on a
     * link. The first hit wins, so the exact touch point takes priority over the retries.
     */
    private Hyperlink hitTestHyperlink(Point p) {
        Hyperlink hyperlink;

        PageDrawable pageDrawable = mReadingFeature.getCurrentPageDrawable();
        if (pageDrawable == null)
            return null;

        hyperlink = pageDrawable.hitTestHyperlink(p);

        // Retry half a line above and then half a line below the touch point
        if (hyperlink == null) {
            // With mFontSize 30 and a tap at y=100, the retries probe y=85 and then y=115. Integer
            // division drops the half for odd sizes, so 31 gives an offset of 15.
            hyperlink = pageDrawable.hitTestHyperlink(new Point(p.x, p.y - pageDrawable.getLayoutParams().mFontSize / 2));
        }

        if (hyperlink == null) {
            hyperlink = pageDrawable.hitTestHyperlink(new Point(p.x, p.y + pageDrawable.getLayoutParams().mFontSize / 2));
        }

        return hyperlink;
    }

    /**
     * Callback a parent must implement to receive links. The gesture checks for it with instanceof
     * on every event.
     */
    public interface GestureListener extends ViewGesture.GestureListener {
        void onShowHyperlink(ViewGesture gesture, View view, Hyperlink link);
    }
}
