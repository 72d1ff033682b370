/*
 * Maps a two-finger translation within a 45 to 135 degree window to brightness changes, reported
 * through the nested GestureListener. doRestart configures the TranslateGesture before each
 * stream, and doDetect forwards events to it only when the listener can receive brightness deltas.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.general.ReaderUi;

public class BrightnessGesture extends ViewGesture {
    private static final int DIP_PER_BRIGHTNESS = 200;
    private final TranslateGesture mTranslateGesture = new TranslateGesture();

    public BrightnessGesture() {
    }

    protected void doRestart(View view, boolean forceMode) {
        this.mTranslateGesture.restart(view, forceMode);
        this.mTranslateGesture.setMinAngle(45.0F);
        this.mTranslateGesture.setMaxAngle(135.0F);
        this.mTranslateGesture.setTranslateSlop((float) ReaderUi.getScaledPagingTouchSlop(view.getContext()));
    }

    protected void doDetect(View view, MotionEvent event, boolean forceMode, ViewGesture.GestureListener listener) {
        // A listener of any other type cannot receive the delta, so detection stops at once.
        if (!(listener instanceof BrightnessGesture.GestureListener)) {
            this.keepDetecting(false);
        } else {
            final BrightnessGesture.GestureListener brightnessListener = (BrightnessGesture.GestureListener) listener;
            this.mTranslateGesture.detect(view, event, forceMode, new TranslateGesture.GestureListener() {
                public void onTouchDown(View view, PointF point) {
                }

                public void onTouchUp(View view, PointF point) {
                }

                public void onTouchCancel(View view, PointF point) {
                }

                public void onTranslate(ViewGesture gesture, View view, PointF from, PointF step) {
                    // Any pointer count other than exactly two stops detection for this move.
                    if (event.getPointerCount() != 2) {
                        BrightnessGesture.this.keepDetecting(false);
                    } else {
                        // The y step is negated and divided by dip2px(view, 200). Example: if
                        // dip2px returns 400, a step.y of -100 (upward) gives a delta of +0.25,
                        // and +100 gives -0.25.
                        brightnessListener.onAdjustBrightness(-step.y / (float) BrightnessGesture.this.dip2px(view, 200));
                        BrightnessGesture.this.holdDetecting(true);
                    }
                }
            });
        }
    }

    public interface GestureListener extends ViewGesture.GestureListener {
        void onAdjustBrightness(float delta);
    }
}
