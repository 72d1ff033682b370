/*
 * Detects a single-finger upward drag on the reading view and asks the listener to show the menu.
 * It wraps a TranslateGesture, which doRestart sets up with an angle window and a touch slop.
 * Events are forwarded to it only when the page layout is not TOP_TO_BOTTOM and the reader is not
 * in fixed mode; otherwise this gesture stops detecting.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TranslateGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.reading.DocPageLayout;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class PushUpGesture extends ViewGesture {
   private final ReadingFeature mReadingFeature;
   private final TranslateGesture mTranslateGesture = new TranslateGesture();

   public PushUpGesture(ReadingFeature readingFeature) {
      this.mReadingFeature = readingFeature;
      this.mTranslateGesture.setDetectOrder(1);
   }

   protected void doRestart(View view, boolean forceRestart) {
      // The inner gesture restarts from scratch when the caller forces it or when it has already
      // stopped detecting; otherwise its ongoing tracking is kept.
      this.mTranslateGesture.restart(view, forceRestart || !this.mTranslateGesture.keepDetecting());
      // Only translations at an angle between 75 and 105 degrees count, and movement must exceed
      // 15 dp, converted to pixels for this view's display.
      this.mTranslateGesture.setMinAngle(75.0F);
      this.mTranslateGesture.setMaxAngle(105.0F);
      this.mTranslateGesture.setTranslateSlop(UiUtils.dip2px(view.getContext(), 15.0F));
   }

   protected void doIntercept(View view, MotionEvent motionEvent, boolean allowStartDetecting, ViewGesture.GestureListener gestureListener) {
      // Interception runs the same layout and mode checks as detection.
      this.doDetect(view, motionEvent, allowStartDetecting, gestureListener);
   }

   protected void doDetect(View view, final MotionEvent motionEvent, boolean allowStartDetecting, final ViewGesture.GestureListener gestureListener) {
      DocPageLayout pageLayout = this.mReadingFeature.getPageLayout();
      if(pageLayout != DocPageLayout.TOP_TO_BOTTOM && !this.mReadingFeature.inFixedMode()) {
         // The listener must be a PushUpGestureListener; any other type makes this cast throw.
         final PushUpGesture.PushUpGestureListener pushUpListener = (PushUpGesture.PushUpGestureListener)gestureListener;
         this.mTranslateGesture.detect(view, motionEvent, allowStartDetecting, new TranslateGesture.GestureListener() {
            public void onTouchDown(View touchView, PointF point) {
            }

            public void onTouchCancel(View touchView, PointF point) {
            }

            public void onTouchUp(View touchView, PointF point) {
            }

            public void onTranslate(ViewGesture gesture, View touchView, PointF origin, PointF translation) {
               // a single-finger upward swipe opens the menu
               if(Float.compare(translation.y, 0.0F) < 0 && motionEvent.getPointerCount() < 2) {
                  pushUpListener.onShowMenu();
                  PushUpGesture.this.keepDetecting(false);
                  PushUpGesture.this.holdDetecting(true);
               }

            }
         });
      } else {
         this.keepDetecting(false);
      }

   }

   public interface PushUpGestureListener extends ViewGesture.GestureListener {
      void onShowMenu();
   }
}
