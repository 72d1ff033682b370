/*
 * Tracks one text selection on a reading page and turns touch points into selection anchors. When
 * no selection exists yet, hitTestText picks text at the touch and seeds the start and end points
 * from the selection indicator bounds. Once a selection exists, a touch with pointer 0 decides
 * whether the start or end indicator is grabbed, and touches with other pointer ids move that
 * indicator and re-run a range hit test. updateIndicatorStatus swaps which indicator is dragged
 * when one end crosses the other. Range hit tests go to a gallery rather than the page when the
 * first hit test reported a gallery index of zero or more.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;

public class TextSelectionAssistant {
    private final ReadingFeature mReadingFeature;
    /**
     * Current selection range; replaced on every successful hit test and compared against
     * mOldTextAnchor to detect a crossing.
     */
    private TextAnchor mTextAnchor;
    /**
     * Start point sits at the bottom-centre of the start indicator, and the end point at the
     * top-centre of the end indicator.
     */
    private Point mStartPoint;
    private Point mEndPoint;
    /**
     * Which indicator is being dragged; IDLE means none, so pointers other than 0 are ignored.
     */
    private IndicatorStatus mIndicatorStatus = IndicatorStatus.IDLE;

    private final int mAssistantIndex;

    /**
     * Previous selection range, kept so the next update can tell whether the dragged end passed
     * the fixed end.
     */
    private TextAnchor mOldTextAnchor;

    /**
     * -1 means range hit tests use the page; it is set once from the first successful selection.
     */
    private int mHitTestGalleryIndex = -1;

    public TextSelectionAssistant(ReadingFeature web, int index) {
        mReadingFeature = web;
        mAssistantIndex = index;
    }

    /**
     * Returns true when the touch was consumed. Without a selection it tries to select at (x, y);
     * with one, pointer 0 only picks an indicator and other pointers drag the chosen one.
     */
    public boolean hitTestText(int x, int y, int pointerId, View view) {
        if (isAvailable()) {
            if (pointerId == 0) {
                return hitTestIndicator(x, y, view);
            }
            if (mIndicatorStatus == IndicatorStatus.IDLE) {
                return false;
            }
            hitTestTextWhenIndicatorMoved(new Point(x, y), pointerId);
            return true;
        } else {
            // The anchor is stored before the empty and no-rects checks, so a failed attempt still
            // replaces mTextAnchor.
            mTextAnchor = mReadingFeature.hitTestText(x, y);

            if (mTextAnchor.isEmpty()) {
                return false;
            }
            mOldTextAnchor = mTextAnchor;
            mHitTestGalleryIndex = mReadingFeature.hitTestGallery(mOldTextAnchor);
            Rect[] rects = mReadingFeature.getTextRects2View(mTextAnchor);
            // Nothing is selected when the hit text has no rectangles in view coordinates.
            if (rects == null || rects.length == 0) {
                return false;
            }
            mReadingFeature.setSelection(mTextAnchor);
            Rect startIndicatorBounds = mReadingFeature.getSelectionStartIndicatorBounds();
            Rect endIndicatorBounds = mReadingFeature.getSelectionEndIndicatorBounds();
            mStartPoint = new Point(startIndicatorBounds.centerX(), startIndicatorBounds.bottom);
            mEndPoint = new Point(endIndicatorBounds.centerX(), endIndicatorBounds.top);
            return true;
        }
    }

    public TextAnchor getTextAnchor() {
        return mTextAnchor;
    }

    public Point getStartPoint() {
        return mStartPoint;
    }

    public Point getEndPoint() {
        return mEndPoint;
    }

    public boolean isIdleStatus() {
        return mIndicatorStatus == IndicatorStatus.IDLE;
    }

    /**
     * True only after a first selection has filled all three fields.
     */
    public boolean isAvailable() {
        return mTextAnchor != null && mStartPoint != null && mEndPoint != null;
    }

    /**
     * Syncs the dragged point to its indicator after a range change and flips the dragged end on a
     * crossing. Example: old range 10 to 20, header dragged to give 20 to 25; the end 25 is after
     * 20 and the start 20 is at or after 20, so status becomes FOOTER_DRAGGED and both points
     * resync. Without a crossing only the dragged end's point moves.
     */
    public void updateIndicatorStatus() {
        Rect originStartIndicator = mReadingFeature.getSelectionStartIndicatorBounds();
        Rect originEndIndicator = mReadingFeature.getSelectionEndIndicatorBounds();
        // Returns before saving the old anchor, so an empty range never becomes the comparison
        // base.
        if (mTextAnchor == null || mTextAnchor.isEmpty() || mOldTextAnchor == null || mOldTextAnchor.isEmpty()) {
            return;
        }
        if (mIndicatorStatus == IndicatorStatus.HEADER_DRAGGED) {
            if (mTextAnchor.getEndAnchor().isAfter(mOldTextAnchor.getEndAnchor())
                    && mTextAnchor.getStartAnchor().isAfterOrEqual(mOldTextAnchor.getEndAnchor())) {
                mIndicatorStatus = IndicatorStatus.FOOTER_DRAGGED;
                mStartPoint = new Point(originStartIndicator.centerX(), originStartIndicator.bottom);
                mEndPoint = new Point(originEndIndicator.centerX(), originEndIndicator.top);
            } else {
                mStartPoint = new Point(originStartIndicator.centerX(), originStartIndicator.bottom);
            }
        } else if (mIndicatorStatus == IndicatorStatus.FOOTER_DRAGGED) {
            if (mTextAnchor.getStartAnchor().isBefore(mOldTextAnchor.getStartAnchor())
                    && mTextAnchor.getEndAnchor().isBeforeOrEqual(mOldTextAnchor.getStartAnchor())) {
                mIndicatorStatus = IndicatorStatus.HEADER_DRAGGED;
                mStartPoint = new Point(originStartIndicator.centerX(), originStartIndicator.bottom);
                mEndPoint = new Point(originEndIndicator.centerX(), originEndIndicator.top);
            } else {
                mEndPoint = new Point(originEndIndicator.centerX(), originEndIndicator.top);
            }
        }
        mOldTextAnchor = mTextAnchor;
    }

    /**
     * Header point: x is the start indicator's centre for left-to-right and top-to-bottom layouts,
     * else its left edge; y is its bottom. Any other status, IDLE included, uses the end
     * indicator, with y lifted by the font size.
     */
    public Point getDraggedIndicatorPoint() {
        DocPageLayout pageLayout = mReadingFeature.getPageLayout();
        Rect originStartIndicator = mReadingFeature.getSelectionStartIndicatorBounds();
        Rect originEndIndicator = mReadingFeature.getSelectionEndIndicatorBounds();
        Point point = new Point();

        if (mIndicatorStatus == IndicatorStatus.HEADER_DRAGGED) {
            point.x = pageLayout == DocPageLayout.LEFT_TO_RIGHT ? originStartIndicator.centerX() :
                    pageLayout == DocPageLayout.TOP_TO_BOTTOM ? originStartIndicator.centerX() : originStartIndicator.left;
            point.y = originStartIndicator.bottom;
        } else {
            point.x = originEndIndicator.centerX();
            point.y = (pageLayout == DocPageLayout.LEFT_TO_RIGHT ? originEndIndicator.top :
                    pageLayout == DocPageLayout.TOP_TO_BOTTOM ? originEndIndicator.top : originEndIndicator.bottom) - mReadingFeature.getFontSize();
        }
        return point;
    }

    /**
     * Returns the first and last text rects of the selection, stretched by the taller indicator.
     * Example: indicators 40 and 48 high move the first rect's top up 48 and the last rect's
     * bottom down 48.
     */
    public Rect[] getHitTestInfectionRects() {
        Rect[] hitTestRegion = new Rect[2];
        Rect[] textRects = mReadingFeature.getTextRects2View(mTextAnchor);
        if (textRects != null && textRects.length > 0) {
            hitTestRegion[0] = textRects[0];
            hitTestRegion[1] = textRects[textRects.length - 1];
        } else {
            // Both slots share one empty Rect, so the top and bottom changes below land on the
            // same object.
            hitTestRegion[0] = hitTestRegion[1] = new Rect();
        }

        Rect startIndicator = mReadingFeature.getSelectionStartIndicatorBounds();
        Rect endIndicator = mReadingFeature.getSelectionEndIndicatorBounds();
        int indicatorInflation = Math.max(startIndicator.height(), endIndicator.height());
        hitTestRegion[0].top = hitTestRegion[0].top - indicatorInflation;
        hitTestRegion[1].bottom = hitTestRegion[1].bottom + indicatorInflation;
        return hitTestRegion;
    }

    /**
     * Replaces only the dragged end's point, then hit tests the whole range; in IDLE both points
     * stay as they are.
     */
    public void hitTestTextWhenPointChanged(Point point) {
        if (mIndicatorStatus == IndicatorStatus.HEADER_DRAGGED) {
            mStartPoint = point;
        } else if (mIndicatorStatus == IndicatorStatus.FOOTER_DRAGGED) {
            mEndPoint = point;
        }

        mOldTextAnchor = mTextAnchor;
        mTextAnchor = hitTestText(mStartPoint.x, mStartPoint.y, mEndPoint.x, mEndPoint.y);
    }

    /**
     * Takes both points and the status from the caller; both points must be non-null for the hit
     * test.
     */
    public void HitTestText(Point startPoint, Point endPoint, IndicatorStatus indicatorStatus) {
        mStartPoint = startPoint;
        mEndPoint = endPoint;
        mIndicatorStatus = indicatorStatus;
        mOldTextAnchor = mTextAnchor;
        mTextAnchor = hitTestText(mStartPoint.x, mStartPoint.y, mEndPoint.x, mEndPoint.y);
    }

    public int getAssistantIndex() {
        return mAssistantIndex;
    }

    /**
     * Hit tests the shape's rect as a range from its top-left to its bottom-right and checks the
     * selection holds that range's start.
     */
    public boolean isFirstCharSelected(Rect firstShapeRect) {
        TextAnchor firstAnchor = hitTestText(firstShapeRect.left, firstShapeRect.top,
                firstShapeRect.right, firstShapeRect.bottom);
        if (firstAnchor == null || firstAnchor.isEmpty()) {
            return false;
        }

        if (mTextAnchor == null || mTextAnchor.isEmpty()) {
            return false;
        }

        return mTextAnchor.contains(firstAnchor.getStartAnchor());
    }

    public boolean isLastCharSelected(Rect lastShapeRect) {
        TextAnchor lastAnchor = hitTestText(lastShapeRect.left, lastShapeRect.top,
                lastShapeRect.right, lastShapeRect.bottom);
        if (lastAnchor == null || lastAnchor.isEmpty()) {
            return false;
        }

        if (mTextAnchor == null || mTextAnchor.isEmpty()) {
            return false;
        }

        PointAnchor lastPointAnchor = lastAnchor.getEndAnchor();
        // Accepts the selection's own end as well as a position inside it.
        return lastPointAnchor.equals(mTextAnchor.getEndAnchor()) || mTextAnchor.contains(lastPointAnchor);
    }

    /**
     * Hit tests from the moved indicator to the fixed end and commits unless the new range lies
     * wholly past the fixed end. In that case it falls through to hitTestTextWhenPointChanged with
     * the unadjusted touch point. An empty result leaves everything unchanged.
     */
    private void hitTestTextWhenIndicatorMoved(Point selectPoint, int pointerId) {
        TextAnchor textAnchor;
        if (mIndicatorStatus == IndicatorStatus.HEADER_DRAGGED) {
            // A copy, so adjustHitTestPoints does not shift the caller's point.
            Point startPoint = new Point(selectPoint.x, selectPoint.y);
            Point endPoint = mEndPoint;
            adjustHitTestPoints(startPoint, null);
            textAnchor = hitTestText(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            if (textAnchor.isEmpty()) {
                return;
            }
            if (textAnchor.getEndAnchor().isAfter(mTextAnchor.getEndAnchor())
                    && textAnchor.getStartAnchor().isAfterOrEqual(mTextAnchor.getEndAnchor())) {
                // the header passed the footer: handled by hitTestTextWhenPointChanged below
            } else {
                mStartPoint = startPoint;
                mOldTextAnchor = mTextAnchor;
                mTextAnchor = textAnchor;
                return;
            }
        } else if (mIndicatorStatus == IndicatorStatus.FOOTER_DRAGGED) {
            Point startPoint = mStartPoint;
            Point endPoint = new Point(selectPoint.x, selectPoint.y);
            adjustHitTestPoints(null, endPoint);
            textAnchor = hitTestText(startPoint.x, startPoint.y, endPoint.x, endPoint.y);
            if (textAnchor.isEmpty()) {
                return;
            }
            if (textAnchor.getStartAnchor().isBefore(mTextAnchor.getStartAnchor())
                    && textAnchor.getEndAnchor().isBeforeOrEqual(mTextAnchor.getStartAnchor())) {
                // the footer passed the header: handled by hitTestTextWhenPointChanged below
            } else {
                mEndPoint = endPoint;
                mOldTextAnchor = mTextAnchor;
                mTextAnchor = textAnchor;
                return;
            }
        }

        hitTestTextWhenPointChanged(selectPoint);
    }

    /**
     * A gallery index with no gallery behind it returns the current anchor, so callers see no
     * change.
     */
    private TextAnchor hitTestText(int startX, int startY, int endX, int endY) {
        if (mHitTestGalleryIndex >= 0) {
            Gallery gallery = mReadingFeature.getGallery(mHitTestGalleryIndex);
            if (gallery == null) {
                return mTextAnchor;
            }
            return gallery.hitTestText(new Point(startX, startY), new Point(endX, endY));
        }
        return mReadingFeature.hitTestText(startX, startY, endX, endY);
    }

    /**
     * The start indicator is tested first, so where the bounds overlap the header wins. A miss
     * resets the status to IDLE.
     */
    private boolean hitTestIndicator(int x, int y, View view) {
        if (!isAvailable()) {
            return false;
        }
        Rect startIndicatorBounds = mReadingFeature.getSelectionStartIndicatorBounds();
        Rect endIndicatorBounds = mReadingFeature.getSelectionEndIndicatorBounds();
        if (startIndicatorBounds.contains(x, y)) {
            mIndicatorStatus = IndicatorStatus.HEADER_DRAGGED;
        } else if (endIndicatorBounds.contains(x, y)) {
            mIndicatorStatus = IndicatorStatus.FOOTER_DRAGGED;
        } else {
            mIndicatorStatus = IndicatorStatus.IDLE;
            return false;
        }

        mStartPoint = new Point(startIndicatorBounds.centerX(), startIndicatorBounds.bottom);
        mEndPoint = new Point(endIndicatorBounds.centerX(), endIndicatorBounds.top);

        adjustHitTestPoints(mStartPoint, mEndPoint);

        // An empty indicator rect is replaced by a view corner: top-left for the start in
        // left-to-right layout, else top-right; bottom-right for the end in left-to-right, else
        // bottom-left.
        if (startIndicatorBounds.isEmpty()) {
            mStartPoint = (mReadingFeature.getPageLayout() == DocPageLayout.LEFT_TO_RIGHT) ? new Point(1, 1) : new Point(view.getWidth() - 1, 1);
        }
        if (endIndicatorBounds.isEmpty()) {
            mEndPoint = (mReadingFeature.getPageLayout() == DocPageLayout.LEFT_TO_RIGHT) ? new Point(view.getWidth() - 1, view.getHeight() - 1) : new Point(1, view.getHeight() - 1);
        }
        return true;
    }

    /**
     * Moves the start 1px right and down a third of the first rect's height, and the end 1px left
     * and up a third of the last rect's height. For right-to-left layout the rect's width is used
     * instead. Example: a first rect 30 high moves the start down 10. Does nothing when the
     * selection has no rects.
     */
    private void adjustHitTestPoints(Point startPoint, Point endPoint) {
        Rect[] textRects = mReadingFeature.getTextRects2View(mTextAnchor);
        DocPageLayout pageLayout = mReadingFeature.getPageLayout();

        if (textRects == null || textRects.length < 1) {
            return;
        }

        if (startPoint != null) {
            startPoint.x = startPoint.x + 1;
            int height = (pageLayout == DocPageLayout.RIGHT_TO_LEFT ?
                    textRects[0].width() : textRects[0].height()) / 3;
            startPoint.y = startPoint.y + height;
        }

        if (endPoint != null) {
            endPoint.x = endPoint.x - 1;
            int height = (pageLayout == DocPageLayout.RIGHT_TO_LEFT ?
                    textRects[textRects.length - 1].width() : textRects[textRects.length - 1].height()) / 3;
            endPoint.y = endPoint.y - height;
        }
    }

    /**
     * HEADER_DRAGGED moves the start point and FOOTER_DRAGGED moves the end point.
     */
    public enum IndicatorStatus {
        IDLE,
        HEADER_DRAGGED,
        FOOTER_DRAGGED,
    }
}
