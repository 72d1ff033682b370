/*
 * Turns a single-finger swipe into a page turn. ACTION_DOWN records the start point, and a move
 * beyond the threshold on either axis sets hold mode. ACTION_UP acts only in hold mode: it checks
 * the displacement along the dominant axis against the threshold, turns the page if it is exceeded
 * and clears hold.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.PointF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.ViewGesture;

public class EInkReadingFlipGesture extends ViewGesture {
    /**
     * Swipe threshold in pixels: 300 when the device model contains "103", otherwise 20.
     */
    private static final int sMinDistance = Build.MODEL.contains("103") ? 300 : 20;

    private PointF mBeginPoint = null;

    private ReadingFeature mReadingFeature;

    public EInkReadingFlipGesture(ReadingFeature readingFeature) {
        mReadingFeature = readingFeature;
    }

    @Override
    protected void doRestart(View view, boolean firstDetect) {
        // Each new touch sequence forgets the previous start point and resumes detection.
        mBeginPoint = null;
        keepDetecting(true);
    }

    @Override
    protected void doIntercept(View view, MotionEvent event, boolean firstDetect, GestureListener listener) {
        doDetect(view, event, firstDetect, listener);
    }

    @Override
    protected void doDetect(View view, MotionEvent event, boolean firstDetect, GestureListener listener) {
        // A second pointer ends detection, leaving multi-touch gestures alone.
        if (event.getPointerCount() >= 2) {
            keepDetecting(false);
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mBeginPoint = new PointF(event.getX(), event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (holdDetecting()) {
                return;
            }
            if (null == mBeginPoint) {
                return;
            }

            float deltaX = event.getX() - mBeginPoint.x;
            float deltaY = event.getY() - mBeginPoint.y;
            if (Math.abs(deltaX) > sMinDistance || Math.abs(deltaY) > sMinDistance) {
                holdDetecting(true);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!holdDetecting()) {
                return;
            }

            if (null == mBeginPoint) {
                return;
            }

            float deltaX = event.getX() - mBeginPoint.x;
            float deltaY = event.getY() - mBeginPoint.y;

            // The larger displacement picks the axis; moving right or down pages up, and moving
            // left or up pages down. Example: start (100, 500) and end (400, 520) give deltaX 300,
            // which pages up with the 20 threshold but not with 300, since the test is strictly
            // greater.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                if (deltaX > sMinDistance) {
                    if (null != mReadingFeature) {
                        mReadingFeature.pageUp();
                    }
                } else if (deltaX < -sMinDistance) {
                    if (null != mReadingFeature) {
                        mReadingFeature.pageDown();
                    }
                }
            } else {
                if (deltaY > sMinDistance) {
                    if (null != mReadingFeature) {
                        mReadingFeature.pageUp();
                    }
                } else if (deltaY < -sMinDistance) {
                    if (null != mReadingFeature) {
                        mReadingFeature.pageDown();
                    }
                }
            }

            holdDetecting(false);
        }
    }
}
