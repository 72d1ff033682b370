/*
 * Shows the reading menu when a click lands in the view's center region, meaning the view minus
 * the margins from getMenuMargin(). An inner ClickGesture recognizes the click. After each event,
 * this gesture keeps detecting only while both it and the click detector still do. delayTouchUp is
 * set from supportsZoom() on each event.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.ClickGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class MenuGesture extends ViewGesture {
    protected final ClickGesture mClickGesture;
    protected final ReadingFeature mReadingFeature;
    /**
     * A reused rect that is reset on every click instead of being allocated again.
     */
    protected final RectF mCenterRegion = new RectF();

    public MenuGesture(ReadingFeature feature) {
        mClickGesture = new ClickGesture();
        mReadingFeature = feature;
    }

    @Override
    protected void doRestart(View view, boolean clearHistory) {
        // History is also cleared when the click detector had stopped detecting, so it starts
        // fresh.
        mClickGesture.restart(view, clearHistory || !mClickGesture.keepDetecting());
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        if (!(l instanceof GestureListener)) {
            keepDetecting(false);
            return;
        }
        final GestureListener listener = (GestureListener) l;

        mClickGesture.detect(view, event, detectStart, new ClickGesture.GestureListener() {
            @Override
            public void onTouchDown(View view, PointF point) {

            }

            @Override
            public void onClick(ViewGesture gesture, View view, PointF point, int count) {
                Rect margin = mReadingFeature.getMenuMargin();
                // For a 1080x1920 view with margins of left 100, top 200, right 100 and bottom
                // 300, the region is (100,200,980,1620). A click at (50,500) falls outside it and
                // is ignored.
                mCenterRegion.set(margin.left, margin.top, view.getWidth() - margin.right, view.getHeight() - margin.bottom);
                if (mCenterRegion.contains(point.x, point.y)) {
                    listener.onShowMenu();
                    breakDetecting();
                }
            }

            @Override
            public void onTouchUp(View view, PointF point) {
            }

            @Override
            public void onTouchCancel(View view, PointF point) {
            }
        });
        // Both flags must hold, so once the click detector stops, this gesture stops too.
        keepDetecting(keepDetecting() && mClickGesture.keepDetecting());
        delayTouchUp(mReadingFeature.supportsZoom());
    }

    public interface GestureListener extends ViewGesture.GestureListener {
        void onShowMenu();
    }
}
