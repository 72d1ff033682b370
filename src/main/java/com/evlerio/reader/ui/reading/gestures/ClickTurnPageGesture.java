/*
 * Turns single clicks near the view edges into smooth page turns on ReadingFeature. A ClickGesture
 * detects the click, and each click rebuilds mCenterRegion from the view size minus the menu
 * margins; a click inside that region turns no page. Outside it, the direction depends on page
 * animation mode, right-to-left mode and left-hand mode, and every turn calls
 * breakDetecting(true). Because the region is rebuilt before each use, it matches the current size
 * and margins.
 */
package com.evlerio.reader.ui.reading.gestures;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.core.ui.ClickGesture;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.ui.reading.PageAnimationMode;
import com.evlerio.reader.ui.reading.ReadingFeature;

public class ClickTurnPageGesture extends ViewGesture {
    protected final ClickGesture mClickGesture = new ClickGesture();
    protected final ReadingFeature mReadingFeature;
    protected final RectF mCenterRegion = new RectF();

    public ClickTurnPageGesture(ReadingFeature readingFeature) {
        this.mReadingFeature = readingFeature;
    }

    protected void doRestart(View view, boolean forceMode) {
        // Restarts the click detector when forced or when it has stopped detecting.
        this.mClickGesture.restart(view, forceMode || !this.mClickGesture.keepDetecting());
    }

    protected void doDetect(View view, MotionEvent event, boolean forceMode, final GestureListener listener) {
        this.mClickGesture.detect(view, event, forceMode, new ClickGesture.GestureListener() {
            public void onTouchDown(View view, PointF downPoint) {
            }

            public void onClick(ViewGesture gesture, View view, PointF point, int clickCount) {
                // In take-note mode a click turns no page, and the method returns without calling
                // keepDetecting(false).
                if (ClickTurnPageGesture.this.mReadingFeature.getTakeNoteMode()) {
                    return;
                }
                Rect menuMargin = ClickTurnPageGesture.this.mReadingFeature.getMenuMargin();
                // Example: a 1080x1920 view with margins of 300 left and right and 400 top and
                // bottom gives a center of x 300 to 780 and y 400 to 1520.
                ClickTurnPageGesture.this.mCenterRegion.set((float) menuMargin.left, (float) menuMargin.top, (float) (view.getWidth() - menuMargin.right), (float) (view.getHeight() - menuMargin.bottom));
                if (ClickTurnPageGesture.this.mCenterRegion.contains(point.x, point.y)) {
                    // A click in the center turns no page and ends detection here.
                    ClickTurnPageGesture.this.keepDetecting(false);
                    return;
                }
                // In vertical scrolling, only the band above the center pages up and the band
                // below pages down. Clicks to the left or right within the center's height turn
                // nothing.
                if (ClickTurnPageGesture.this.mReadingFeature.getPageAnimationMode() == PageAnimationMode.VSCROLL) {
                    if (point.y < ClickTurnPageGesture.this.mCenterRegion.top) {
                        ClickTurnPageGesture.this.mReadingFeature.pageUpSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    } else if (point.y > ClickTurnPageGesture.this.mCenterRegion.bottom) {
                        ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    }
                } else if (!ClickTurnPageGesture.this.mReadingFeature.inRtlMode()) {
                    // Left-to-right layout, using the example margins: a click at x 100 pages up,
                    // or pages down in left-hand mode, and x 900 pages down. Clicks above or below
                    // the center within its width page up and down.
                    if (point.x < ClickTurnPageGesture.this.mCenterRegion.left) {
                        if (!ClickTurnPageGesture.this.mReadingFeature.inLeftHandMode()) {
                            ClickTurnPageGesture.this.mReadingFeature.pageUpSmoothly(point, null, null);
                            ClickTurnPageGesture.this.breakDetecting(true);
                        } else if (ClickTurnPageGesture.this.mReadingFeature.inLeftHandMode()) {
                            ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                            ClickTurnPageGesture.this.breakDetecting(true);
                        }
                    } else if (point.x > ClickTurnPageGesture.this.mCenterRegion.right) {
                        ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    } else if (point.y < ClickTurnPageGesture.this.mCenterRegion.top) {
                        ClickTurnPageGesture.this.mReadingFeature.pageUpSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    } else if (point.y > ClickTurnPageGesture.this.mCenterRegion.bottom) {
                        ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    }
                } else if (point.x < ClickTurnPageGesture.this.mCenterRegion.left) {
                    ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                    ClickTurnPageGesture.this.breakDetecting(true);
                } else if (point.x > ClickTurnPageGesture.this.mCenterRegion.right) {
                    if (!ClickTurnPageGesture.this.mReadingFeature.inLeftHandMode()) {
                        ClickTurnPageGesture.this.mReadingFeature.pageUpSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    } else if (ClickTurnPageGesture.this.mReadingFeature.inLeftHandMode()) {
                        ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                        ClickTurnPageGesture.this.breakDetecting(true);
                    }
                } else if (point.y < ClickTurnPageGesture.this.mCenterRegion.top) {
                    ClickTurnPageGesture.this.mReadingFeature.pageUpSmoothly(point, null, null);
                    ClickTurnPageGesture.this.breakDetecting(true);
                } else if (point.y > ClickTurnPageGesture.this.mCenterRegion.bottom) {
                    ClickTurnPageGesture.this.mReadingFeature.pageDownSmoothly(point, null, null);
                    ClickTurnPageGesture.this.breakDetecting(true);
                }

                // Reached after every branch except take-note mode and a center click, whether or
                // not a page turned, so detection stops after any such click.
                ClickTurnPageGesture.this.keepDetecting(false);
            }

            public void onTouchUp(View view, PointF upPoint) {
            }

            public void onTouchCancel(View view, PointF cancelPoint) {
            }
        });
    }
}
