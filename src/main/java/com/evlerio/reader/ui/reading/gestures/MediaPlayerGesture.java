/*
 * Feeds each touch event to an inner TapGesture and ScaleGesture and forwards their results to the
 * listener given at construction. A tap goes to onTap, and its boolean return value becomes the
 * breakDetecting flag. A scale is always forwarded and always calls breakDetecting(true). The
 * listener argument of doDetect is not consulted.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.ScaleGesture;
import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.ViewGesture;

public class MediaPlayerGesture extends ViewGesture {
    /**
     * Held from construction and dereferenced in both callbacks, so it must be non-null.
     */
    private MediaPlayerGesture.GestureListener mListener;
    private TapGesture mTapGesture;
    private ScaleGesture mScaleGesture;

    public MediaPlayerGesture(MediaPlayerGesture.GestureListener listener) {
        mTapGesture = new TapGesture();
        mScaleGesture = new ScaleGesture();

        mListener = listener;
    }

    @Override
    protected void doRestart(View view, boolean clearHistory) {
        mTapGesture.restart(view, clearHistory);
        // Both inner detectors are reset together, so the tap and scale state start fresh at the
        // same time.
        mScaleGesture.restart(view, clearHistory);
    }

    @Override
    protected void doDetect(View view, final MotionEvent event, boolean detectStart, ViewGesture.GestureListener l) {
        // The tap detector runs first, and the scale detector still sees the same event even if a
        // tap has already set breakDetecting.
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
                boolean deal = mListener.onTap(view, point);
                // A false return from onTap passes breakDetecting(false).
                breakDetecting(deal);
            }
        });

        mScaleGesture.detect(view, event, detectStart, new ScaleGesture.GestureListener() {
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
            public void onScale(ViewGesture gesture, View view, PointF pos, float scale) {
                mListener.onScale(view, pos, scale);
                breakDetecting(true);
            }
        });
    }

    /**
     * A standalone interface that does not extend ViewGesture.GestureListener.
     */
    public interface GestureListener {
        void onTouchDown(View view, PointF point);

        void onTouchUp(View view, PointF point);

        boolean onTap(View view, PointF point);

        void onScale(View view, PointF pos, float scale);
    }
}
