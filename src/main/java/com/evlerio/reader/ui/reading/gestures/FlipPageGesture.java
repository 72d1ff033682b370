/*
 * Fires onFlipPage for a short single-finger tap. ACTION_DOWN records the time and position, and
 * movement past the touch slop or any other action stops detection. ACTION_UP within the
 * long-press timeout calls the listener. The down fields persist between calls, and doRestart
 * zeroes them.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.ViewGesture;

public class FlipPageGesture extends ViewGesture {
    private FlipPageGesture.OnFlipPageListener mListener;
    private long mDownTime;
    private float mDownX;
    private float mDownY;

    public FlipPageGesture(FlipPageGesture.OnFlipPageListener listener) {
        this.mListener = listener;
    }

    public void doDetect(View view, MotionEvent event, boolean forceHandle, GestureListener listener) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                this.mDownTime = System.currentTimeMillis();
                this.keepDetecting(true);
                this.mDownX = event.getX();
                this.mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A press held longer than the long-press timeout never flips, even without
                // movement.
                if (System.currentTimeMillis() - this.mDownTime > (long) this.getLongPressTimeout()) {
                    return;
                }

                // With a null listener, the up event is ignored.
                if (this.keepDetecting() && this.mListener != null) {
                    this.mListener.onFlipPage(event);
                    this.keepDetecting(false);
                    return;
                }
                return;
            case MotionEvent.ACTION_MOVE:
                // Distance is measured from the down point on each axis separately. If the slop
                // were 24 px, moving from (100,100) to (105,130) stops detection because dy is 30.
                int dx = (int) Math.abs(event.getX() - this.mDownX);
                int dy = (int) Math.abs(event.getY() - this.mDownY);
                if (dx > this.getScaledTouchSlop(view) || dy > this.getScaledTouchSlop(view)) {
                    this.keepDetecting(false);
                }
                break;
            default:
                this.keepDetecting(false);
        }

        // Runs after every case except up and narrows the switch result. It keeps detecting only within
        // the timeout and with exactly one pointer.
        this.keepDetecting(this.keepDetecting() && System.currentTimeMillis() - this.mDownTime <= (long) this.getLongPressTimeout() && event.getPointerCount() == 1);
    }

    public void doRestart(View view, boolean forceHandle) {
        this.mDownTime = 0L;
        this.mDownX = 0.0F;
        this.mDownY = 0.0F;
    }

    public interface OnFlipPageListener {
        void onFlipPage(MotionEvent event);
    }
}
