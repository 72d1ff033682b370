/*
 * Opens the page-level idea dialog when the user taps the idea-count badge of the current page.
 * Taps are detected with a TapGesture while the current page is ready, and showAnnotationCallBack
 * decides whether the tap lands on the badge; its result goes to breakDetecting. Nothing is shown
 * unless all reading ideas are displayed, the page anchor is a non-empty EpubPageAnchor and the
 * page has at least one idea.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubPageAnchor;
import com.evlerio.reader.ui.reading.IdeaCountDrawable;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class ShowPageIdeasGesture extends ViewGesture {
   private final ReadingFeature mReadingFeature;
   private final TapGesture mTapGesture = new TapGesture();

   public ShowPageIdeasGesture(ReadingFeature readingFeature) {
      this.mReadingFeature = readingFeature;
   }

   protected void doRestart(View view, boolean forceRestart) {
      this.mTapGesture.restart(view, forceRestart);
   }

   protected void doDetect(View view, final MotionEvent motionEvent, boolean allowStartDetecting, final ViewGesture.GestureListener gestureListener) {
      // The parameter already has this type, so this test fails only for a null listener.
      if(!(gestureListener instanceof ViewGesture.GestureListener)) {
         this.keepDetecting(false);
      } else if(this.mReadingFeature.getCurrentPage().isReady()) {
         this.mTapGesture.detect(view, motionEvent, allowStartDetecting, new TapGesture.GestureListener() {
            public void onTouchDown(View touchView, PointF point) {
            }

            public void onTouchCancel(View touchView, PointF point) {
            }

            public void onTouchUp(View touchView, PointF point) {
            }

            public void onTap(ViewGesture gesture, View tapView, PointF point) {
               ShowPageIdeasGesture.this.breakDetecting(ShowPageIdeasGesture.this.showAnnotationCallBack(tapView, gestureListener, motionEvent));
            }
         });
      }
   }

   private boolean showAnnotationCallBack(View view, ViewGesture.GestureListener gestureListener, MotionEvent motionEvent) {
      if(!this.mReadingFeature.getShowAllReadingIdeas()) {
         return false;
      } else {
         PageAnchor pageAnchor = this.mReadingFeature.getCurrentPageAnchor();
         if(pageAnchor != null && !pageAnchor.isEmpty() && pageAnchor instanceof EpubPageAnchor) {
            IdeaCountDrawable ideaCountDrawable;
            // A zero or negative idea count leaves no badge to hit, so the drawable is not
            // fetched.
            if(this.mReadingFeature.getPageIdeaCount(pageAnchor) <= 0) {
               ideaCountDrawable = null;
            } else {
               ideaCountDrawable = this.mReadingFeature.getIdeaCountDrawable();
            }

            // Hit-testing uses the badge's click bounds, while the dialog is positioned from the
            // top of its drawing bounds.
            if(ideaCountDrawable != null && ideaCountDrawable.getClickBounds().contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
               this.keepDetecting(false);
               // Passes the page's start and end anchors as EpubCharAnchors and 2 as the last
               // argument, where the paragraph gesture passes 1.
               this.mReadingFeature.showIdeaDialog(ideaCountDrawable.getBounds().top, (EpubCharAnchor)pageAnchor.getStartAnchor(), (EpubCharAnchor)pageAnchor.getEndAnchor(), 2);
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }
}
