/*
 * Opens a paragraph's idea dialog when the user taps the badge drawn beside that paragraph. While
 * the current page is ready, a TapGesture reports taps and showAnnotationCallBack hit-tests them;
 * its result goes to breakDetecting. The badge position is not stored anywhere. It is rebuilt for
 * every idea anchor on the tapped page view from the anchor's last text rect and the size of the
 * badge background drawable, then matched against the tap with a 5 dp slop.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.TapGesture;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.ui.reading.DocPageView;
import com.evlerio.reader.ui.reading.ReadingFeature;
import com.evlerio.readercore.R;

import java.util.Iterator;

public class ShowParaIdeasGesture extends ViewGesture {
   private final ReadingFeature mReadingFeature;
   private final TapGesture mTapGesture = new TapGesture();

   public ShowParaIdeasGesture(ReadingFeature readingFeature) {
      this.mReadingFeature = readingFeature;
   }

   protected void doRestart(View view, boolean forceRestart) {
      this.mTapGesture.restart(view, forceRestart);
   }

   protected void doDetect(View view, final MotionEvent motionEvent, boolean allowStartDetecting, final ViewGesture.GestureListener gestureListener) {
      // False only for a null listener, since the parameter already has this type.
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
               ShowParaIdeasGesture.this.breakDetecting(ShowParaIdeasGesture.this.showAnnotationCallBack(tapView, gestureListener, motionEvent));
            }
         });
      }
   }

   private boolean showAnnotationCallBack(View view, ViewGesture.GestureListener gestureListener, MotionEvent motionEvent) {
      if(!this.mReadingFeature.getShowAllReadingIdeas()) {
         return false;
      } else {
         DocPageView pageView = this.mReadingFeature.hitTestPageView((int)motionEvent.getX(), (int)motionEvent.getY());
         if(pageView != null && pageView.isReady()) {
            PageDrawable pageDrawable = pageView.getPageDrawable();
            // Both the page view and its drawable must be ready, since the text rects come from
            // the drawable.
            if(pageDrawable != null && pageDrawable.isReady()) {
               Iterator iterator = pageView.listIdeas().iterator();

               while(iterator.hasNext()) {
                  TextAnchor anchor = (TextAnchor)iterator.next();
                  EpubCharAnchor startAnchor = (EpubCharAnchor)anchor.getStartAnchor();
                  DkCloudChapterIdeaCountItem ideaCount = this.mReadingFeature.getIdeaCount(startAnchor.getChapterIndex());
                  // Only paragraphs whose chapter has cloud idea counts and whose paragraph count
                  // is non-zero get a badge; each anchor must start with an EpubCharAnchor.
                  if(ideaCount != null && ideaCount.getParaIdeaCount(startAnchor.getParaIndex()) != 0) {
                     Rect[] textRects = pageDrawable.getTextRects(anchor);
                     // An anchor with no text rects on this page, or with an empty last rect, is
                     // skipped.
                     if(textRects.length > 0) {
                        Rect lastRect = textRects[textRects.length - 1];
                        if(!lastRect.isEmpty()) {
                           // the idea badge sits just right of the paragraph's last line
                           Drawable background = view.getContext().getResources().getDrawable(R.drawable.reading__reading_doc_view__idea_background_light);
                           // Example: a last line ending at x 300 with centre y 500, a 40 by 20 px
                           // background and 5 dp equal to 10 px give a badge from (310, 490) to
                           // (350, 510).
                           Rect badgeRect = new Rect(lastRect.right + UiUtils.dip2px(view.getContext(), 5.0F), lastRect.centerY() - background.getIntrinsicHeight() / 2, lastRect.right + background.getIntrinsicWidth() + UiUtils.dip2px(view.getContext(), 5.0F), lastRect.centerY() + background.getIntrinsicHeight() / 2);
                           // The tap is tested against the rect getIdeaRect derives for this page
                           // view, while the dialog below is placed from badgeRect's own bottom.
                           Rect ideaRect = this.mReadingFeature.getIdeaRect(pageView, badgeRect);
                           Point point = new Point((int)motionEvent.getX(), (int)motionEvent.getY());
                           int slop = UiUtils.dip2px(view.getContext(), 5.0F);
                           if(ideaRect.intersects(point.x - slop, point.y - slop, point.x + slop, point.y + slop)) {
                              // Stops further detection before opening the dialog for this
                              // paragraph's anchors, with 1 as the last argument.
                              this.keepDetecting(false);
                              this.mReadingFeature.showIdeaDialog(badgeRect.bottom, (EpubCharAnchor)anchor.getStartAnchor(), (EpubCharAnchor)anchor.getEndAnchor(), 1);
                              return true;
                           }
                        }
                     }
                  }
               }

               // No badge on this page was hit.
               return false;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }
}
