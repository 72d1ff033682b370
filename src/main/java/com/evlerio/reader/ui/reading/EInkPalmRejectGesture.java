/*
 * Ignores touches that start near the left or right screen edges in portrait reading, while palm
 * rejection is on. The edge strip is 20dp wide on each side. Interception uses the same detection
 * as normal touches, and multi-finger events stop detection.
 */
package com.evlerio.reader.ui.reading;

import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.DkApp;

public class EInkPalmRejectGesture extends ViewGesture {
    private ReadingFeature mReadingFeature;
    private boolean mPalmRejectOpen;
    private int mReadingWidth;
    /**
     * Converted once when the class loads, using the app's attached context.
     */
    private static final float PALM_REJECTION_WIDTH = UiUtils.dip2pxX(DkApp.get().getAttachContext(),  20);
    private final ReadingPrefs mPrefs;
    
    public EInkPalmRejectGesture(ReadingFeature readingFeature) {
        mReadingFeature = readingFeature;
        // The width is fixed at construction. In landscape the reading height is used instead,
        // though detection never runs in landscape.
        mReadingWidth = mReadingFeature.isLandscapeOriented() ? mReadingFeature.getReadingHeight() : mReadingFeature.getReadingWidth();
        mPrefs = new ReadingPrefs(DkApp.get().getAttachContext());
        // Read from preferences only here. Later changes must come through setPalmRejectOpen.
        mPalmRejectOpen = mPrefs.getPalmRejection();
    }

    @Override
    protected void doRestart(View view, boolean canceled) {
    }

    @Override
    protected void doIntercept(View view, MotionEvent event, boolean canceled, GestureListener listener) {
        doDetect(view, event, canceled, listener);
    }
    
    public void setPalmRejectOpen(boolean v) {
        mPalmRejectOpen = v;
    }
    
    @Override
    protected void doDetect(View view, MotionEvent event, boolean canceled, GestureListener listener) {
        if (mReadingFeature.isLandscapeOriented()) {
            return;
        }
        if (!mPalmRejectOpen) {
            return;
        }
        if (event.getPointerCount() >= 2) {
            keepDetecting(false);
            return;
        }
        // Only ACTION_DOWN is checked. For example, with a 40px strip and a 1072px width, a touch
        // at x=1040 exceeds 1032 and is held.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isPalmRejectArea(event.getX())) {
                return;
            }
            holdDetecting(true);
            breakDetecting(true);
        }
    }

    private boolean isPalmRejectArea(float x) {
        return (x < PALM_REJECTION_WIDTH) || (x > (mReadingWidth - PALM_REJECTION_WIDTH));
    }
}
