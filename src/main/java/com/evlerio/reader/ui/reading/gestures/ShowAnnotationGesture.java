/*
 * Turns a tap on a reading page into a request to show either a comment's note or its annotation.
 * doDetect feeds events to a TapGesture only when the listener implements the nested
 * GestureListener and the current page is ready. On a tap, showAnnotationCallBack finds the page
 * view under the touch, walks its comments and calls the listener for the first hit. Its result
 * goes to breakDetecting, so true means the tap was consumed. With an unsuitable listener
 * detection stops, while with an unready page the event is simply ignored.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.reader.ui.reading.ReadingFeature;

import java.util.Iterator;
import java.util.List;

public class ShowAnnotationGesture extends ViewGesture {
   private final ReadingFeature mReadingFeature;
   private final TapGesture mTapGesture = new TapGesture();

   public ShowAnnotationGesture(ReadingFeature readingFeature) {
      this.mReadingFeature = readingFeature;
   }

   protected void doRestart(View view, boolean forceRestart) {
      this.mTapGesture.restart(view, forceRestart);
   }

   protected void doDetect(View view, final MotionEvent motionEvent, boolean allowStartDetecting, final ViewGesture.GestureListener gestureListener) {
      if(!(gestureListener instanceof ShowAnnotationGesture.GestureListener)) {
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
               ShowAnnotationGesture.this.breakDetecting(ShowAnnotationGesture.this.showAnnotationCallBack(tapView, gestureListener, motionEvent));
            }
         });
      }
   }

   /**
    * Returns the first rect that overlaps a square reaching 5 dp each way around the point, or
    * null when none do or the array is empty. With a 5 px slop and a tap at (100, 200), the square
    * is (95, 195)-(105, 205), so an icon whose left edge is 104 is hit.
    */
   private Rect hitTestCommentIcon(View view, Rect[] rects, Point point) {
      int slop = UiUtils.dip2px(view.getContext(), 5.0F);
      Rect[] rectArray = rects;
      int count = rects.length;

      for(int i = 0; i < count; ++i) {
         Rect rect = rectArray[i];
         if(rect.intersects(point.x - slop, point.y - slop, point.x + slop, point.y + slop)) {
            return rect;
         }
      }

      return null;
   }

   /**
    * Same overlap test as hitTestCommentIcon but with a 10 dp slop, giving the comment's text a
    * wider target than its icon, and reporting only whether anything was hit.
    */
   private boolean hitTestComment(View view, Rect[] rects, Point point) {
      int slop = UiUtils.dip2px(view.getContext(), 10.0F);
      Rect[] rectArray = rects;
      int count = rects.length;

      for(int i = 0; i < count; ++i) {
         Rect rect = rectArray[i];
         if(rect.intersects(point.x - slop, point.y - slop, point.x + slop, point.y + slop)) {
            return true;
         }
      }

      return false;
   }

   private boolean showAnnotationCallBack(View view, ViewGesture.GestureListener gestureListener, MotionEvent motionEvent) {
      // Uses the event's raw coordinates rather than the tap point passed to onTap.
      DocPageView pageView = this.mReadingFeature.hitTestPageView((int)motionEvent.getX(), (int)motionEvent.getY());
      if(pageView == null) {
         return false;
      } else {
         List comments = pageView.listComments();
         if(comments.isEmpty()) {
            return false;
         } else if(gestureListener instanceof ShowAnnotationGesture.GestureListener) {
            ShowAnnotationGesture.GestureListener listener = (ShowAnnotationGesture.GestureListener)gestureListener;
            Point point = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
            Iterator iterator = comments.iterator();

            // Comments are checked in listComments order and the first hit wins; for each one the
            // note icon is tried before its text.
            while(iterator.hasNext()) {
               Comment comment = (Comment)iterator.next();
               Rect[] noteIconRects = this.mReadingFeature.getNoteIconRects(comment);
               Rect iconRect;
               // a tap on the note icon shows the user's note, otherwise a tap on the text shows the annotation
               if(!TextUtils.isEmpty(comment.getNoteText())) {
                  iconRect = this.hitTestCommentIcon(view, noteIconRects, point);
                  if(iconRect != null) {
                     // Grows the hit icon's rect 3 dp downward before it is converted to screen
                     // coordinates and handed to the listener.
                     iconRect.bottom += UiUtils.dip2px(view.getContext(), 3.0F);
                     listener.onShowUserAddNote(this, pageView, comment, this.mReadingFeature.page2screen(iconRect));
                     return true;
                  }
               }

               ReadingFeature readingFeature = this.mReadingFeature;
               // The comment's start and end anchors must be CharAnchors; the text rects between
               // them are mapped to view coordinates and hit-tested.
               if(this.hitTestComment(view, readingFeature.getTextRects2View(readingFeature.getDocument().getTextAnchor((CharAnchor)comment.getStartAnchor(), (CharAnchor)comment.getEndAnchor())), point)) {
                  listener.onShowAnnotation(this, pageView, comment, point);
                  return true;
               }
            }

            // No comment on this page was hit, so the tap is not consumed.
            return false;
         } else {
            return false;
         }
      }
   }

   public interface GestureListener extends ViewGesture.GestureListener {
      void onShowAnnotation(ViewGesture gesture, View view, Annotation annotation, Point point);

      void onShowUserAddNote(ViewGesture gesture, View view, Annotation annotation, Rect rect);
   }
}
