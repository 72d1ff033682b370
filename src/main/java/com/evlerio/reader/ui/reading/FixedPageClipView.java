/*
 * Lets the user drag a crop rectangle over the current fixed-layout page and hands the result back
 * as page margins. The outer view stacks ClipPageView (the page, a shaded overlay and eight
 * handles) under a floating tool bubble, and the host drives it by calling hitTestClipIndicator on
 * touch-down and then onClipIndicatorTouchEvent with each movement offset. The crop lives in
 * ClipPageView.mBounds as inset distances from the padded content edges; getClipRect turns these
 * into view coordinates and getClipInfo into fractions of the content size. On the first draw the
 * insets are seeded from the book's stored content margins for the current page and the bubble is
 * shown; OK hands the fractions and the symmetry choice to the listener.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.ui.general.BubbleFloatingView;
import com.evlerio.reader.ui.general.LineDrawable;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.concurrent.Callable;

public class FixedPageClipView extends FrameLayout {
    private final ClipPageView mClipPageView;
    /**
     * Handle image, used both to paint the handles and to widen the bubble's anchor rectangle by
     * half its height.
     */
    private final Drawable mIndicatorDrawable;
    private final BubbleFloatingView mToolView;
    private final FixedPageClipListener mClipListener;
    private final ReadingFeature mReadingFeature;
    /**
     * Read once at construction; the toolbar's initial toggle state, the rollback button's
     * visibility and the default crop all come from this snapshot.
     */
    private final FixedInfo mFixedInfo;

    public FixedPageClipView(Context context, ReadingFeature readingFeature, FixedPageClipListener clipListener) {
        super(context);

        mClipListener = clipListener;
        mReadingFeature = readingFeature;
        mIndicatorDrawable = getResources().getDrawable(R.drawable.reading__fixed_page_view__clip_slider);
        mFixedInfo = readingFeature.getCurrentFixedInfo();

        mClipPageView = new ClipPageView(context, readingFeature);
        addView(mClipPageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mToolView = new BubbleFloatingView(context);
        View view = LayoutInflater.from(context).inflate(R.layout.reading__page_clip_tool_view, null);
        mToolView.setCenterView(view, (LayoutParams) view.getLayoutParams());
        addView(mToolView);

        initViewTools();
    }

    /**
     * Delegates to the inner view; the point must be in this view's coordinates, which match the
     * inner view because it fills this one.
     */
    public ClipIndicator hitTestClipIndicator(PointF rectF) {
        return mClipPageView.hitTestClipIndicator(rectF);
    }

    public void onClipIndicatorTouchEvent(ClipIndicator clipIndicator, PointF movePoint, int action) {
        // The release is not forwarded, so any movement carried by the up event is not applied; it
        // only brings the bubble back, re-anchored on the final rectangle.
        if (action == MotionEvent.ACTION_UP) {
            showToolView();
        } else {
            // The bubble stays hidden for the whole drag so it does not cover the handles being
            // moved.
            mToolView.setVisibility(View.INVISIBLE);
            mClipPageView.onClipIndicatorTouchEvent(clipIndicator, movePoint, action);
        }
    }

    private void initViewTools() {
        final View oddevenView = mToolView.findViewById(R.id.reading__page_clip_tool_view__odd_even_symmetry);
        // The toggle starts selected when the stored margins do not fit all pages; clicks only
        // flip its state, which is read when OK is pressed.
        oddevenView.setSelected(!mFixedInfo.marginsFitAllPages());
        oddevenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });

        mToolView.findViewById(R.id.reading__page_clip_tool_view__rollback).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mClipListener.onClipRollBack();
            }
        });
        // Rollback is offered only when the book already has stored margins.
        if (!mFixedInfo.marginsIsEmpty()) {
            mToolView.findViewById(R.id.reading__page_clip_tool_view__rollback).setVisibility(View.VISIBLE);
        } else {
            mToolView.findViewById(R.id.reading__page_clip_tool_view__rollback).setVisibility(View.GONE);
        }

        mToolView.findViewById(R.id.reading__page_clip_tool_view__cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mClipListener.onDismiss();
            }
        });
        mToolView.findViewById(R.id.reading__page_clip_tool_view__ok).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is true when the symmetry toggle is unselected.
                mClipListener.onClip(mClipPageView.getClipInfo(), !oddevenView.isSelected());
            }
        });
    }

    /**
     * Reused single-element holder for the anchor passed to the bubble; its element is replaced on
     * each call.
     */
    private RectF[] mRects = new RectF[1];

    private void showToolView() {
        mToolView.setVisibility(View.VISIBLE);

        mRects[0] = new RectF(mClipPageView.getClipRect());
        // Grows the anchor by half a handle height above and below so the bubble lines up with the
        // outer edge of the top and bottom handles instead of the crop line.
        mRects[0].top -= mIndicatorDrawable.getIntrinsicHeight() / 2;
        mRects[0].bottom += mIndicatorDrawable.getIntrinsicHeight() / 2;
        mToolView.show(mRects, false, UiUtils.getScaledDuration(1));
    }

    /**
     * Receives the three toolbar outcomes; onClip gets margin fractions as produced by
     * getClipInfo.
     */
    public interface FixedPageClipListener {
        public void onClipRollBack();

        public void onDismiss();

        public void onClip(RectF clipInfo, boolean evenOddMargin);
    }

    /**
     * Shows the page inside aspect-fitting padding and owns the crop state. Its child
     * FixedPageView fills the padded content area, so pixel insets from that child map directly
     * onto this view's content box.
     */
    private class ClipPageView extends FrameLayout {
        private final Paint mShadowPaint;
        private final FixedPageView mFixedPageView;
        private final LineDrawable mLineDrawable;
        /**
         * False until the first draw, when the view has a size and the default insets can be
         * computed.
         */
        private boolean mInitDone = false;
        private final RectF mBounds = new RectF();
        /**
         * Lower limits on the crop size in view pixels, enforced after each edge drag.
         */
        private final int MIN_CLIP_RECT_WIDTH = ReaderUi.dip2px(getContext(), 150f);
        private final int MIN_CLIP_RECT_HEIGHT = ReaderUi.dip2px(getContext(), 180f);

        public ClipPageView(Context context, ReadingFeature readingFeature) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(getResources().getColor(R.color.general__shared__f8f8f8));

            mFixedPageView = new FixedPageView(context);
            addView(mFixedPageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            mShadowPaint = new Paint();

            mLineDrawable = new LineDrawable();
            mLineDrawable.setStrokeWidth(getContext().getResources().getInteger(R.integer.eink_reading__clip_view__troke_width));
            mLineDrawable.setColor(getContext().getResources().getColor(R.color.eink_reading__clip_view__line_color));

            mShadowPaint.setColor(getContext().getResources().getColor(R.color.eink_reading__clip_view__shadow_paint_color));
            mShadowPaint.setAlpha(getContext().getResources().getInteger(R.integer.eink_reading__clip_view__shadow_alpha));
            // Padding depends on the measured size, so it is computed just before drawing rather
            // than in the constructor.
            UiUtils.callPreDraw(this, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    setViewPadding();
                    return false;
                }
            });
        }

        /**
         * The result is not a rectangle in coordinates: each field is an inset divided by the
         * content size, so right and bottom are margins from those edges. Example: content width
         * 400 with left inset 40 and right inset 20 gives left 0.1 and right 0.05.
         */
        public RectF getClipInfo() {
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            float height = getHeight() - getPaddingTop() - getPaddingBottom();

            return new RectF(mBounds.left / width, mBounds.top / height, mBounds.right / width, mBounds.bottom / height);
        }

        public ClipIndicator hitTestClipIndicator(PointF rectF) {
            RectF clipRect = getClipRect();
            // Each handle has a square hot zone of twice this size centred on it. The tests run in
            // a fixed order and the first match wins; a touch inside the rectangle but on no
            // handle moves the whole rectangle, and a touch outside it returns UNKNOW.
            int touchSlop = ReaderUi.dip2px(getContext(), 20f);
            if (new RectF(clipRect.left - touchSlop, clipRect.top - touchSlop,
                    clipRect.left + touchSlop, clipRect.top + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.LEFT_TOP;
            } else if (new RectF(clipRect.left - touchSlop, clipRect.top + clipRect.height() / 2 - touchSlop,
                    clipRect.left + touchSlop, clipRect.top + clipRect.height() / 2 + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.LEFT_CENTER;
            } else if (new RectF(clipRect.left - touchSlop, clipRect.top + clipRect.height() - touchSlop,
                    clipRect.left + touchSlop, clipRect.top + clipRect.height() + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.LEFT_BOTTOM;
            } else if (new RectF(clipRect.right - touchSlop, clipRect.top - touchSlop,
                    clipRect.right + touchSlop, clipRect.top + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.RIGHT_TOP;
            } else if (new RectF(clipRect.right - touchSlop, clipRect.top + clipRect.height() / 2 - touchSlop,
                    clipRect.right + touchSlop, clipRect.top + clipRect.height() / 2 + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.RIGHT_CENTER;
            } else if (new RectF(clipRect.right - touchSlop, clipRect.top + clipRect.height() - touchSlop,
                    clipRect.right + touchSlop, clipRect.top + clipRect.height() + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.RIGHT_BOTTOM;
            } else if (new RectF(clipRect.left + clipRect.width() / 2 - touchSlop, clipRect.top - touchSlop,
                    clipRect.left + clipRect.width() / 2 + touchSlop, clipRect.top + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.CENTER_TOP;
            } else if (new RectF(clipRect.left + clipRect.width() / 2 - touchSlop, clipRect.top + clipRect.height() - touchSlop,
                    clipRect.left + clipRect.width() / 2 + touchSlop, clipRect.top + clipRect.height() + touchSlop).contains(rectF.x, rectF.y)) {
                return ClipIndicator.CENTER_BOTTOM;
            } else if (clipRect.contains(rectF.x, rectF.y)) {
                return ClipIndicator.CENTER_CENTER;
            } else {
                return ClipIndicator.UNKNOW;
            }
        }

        public void onClipIndicatorTouchEvent(ClipIndicator clipIndicator, PointF movePoint, int action) {
            RectF clipRect = getClipRect();
            // Offsets are truncated toward zero to whole pixels, so sub-pixel moves are dropped.
            Point point = new Point((int) movePoint.x, (int) movePoint.y);
            float dx = 0;
            float dy = 0;
            switch (clipIndicator) {
                case LEFT_TOP:
                    // Each edge case moves that edge by the offset and clamps it to the padded
                    // content bounds. If the rectangle then falls below the minimum size, the
                    // moved edge is set back to exactly the minimum distance from the opposite
                    // edge. Example with a 150 px minimum: left 300, right 500, offset +80 gives
                    // left 380 and width 120, so left is reset to 350.
                    clipRect.left = Math.max(getPaddingLeft(), clipRect.left + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.left = clipRect.right - MIN_CLIP_RECT_WIDTH;
                    }
                    clipRect.top = Math.max(getPaddingTop(), clipRect.top + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.top = clipRect.bottom - MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case LEFT_CENTER:
                    clipRect.left = Math.max(getPaddingLeft(), clipRect.left + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.left = clipRect.right - MIN_CLIP_RECT_WIDTH;
                    }
                    break;
                case LEFT_BOTTOM:
                    clipRect.left = Math.max(getPaddingLeft(), clipRect.left + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.left = clipRect.right - MIN_CLIP_RECT_WIDTH;
                    }
                    clipRect.bottom = Math.min(getHeight() - getPaddingBottom(), clipRect.bottom + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.bottom = clipRect.top + MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case RIGHT_TOP:
                    clipRect.right = Math.min(getWidth() - getPaddingRight(), clipRect.right + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.right = clipRect.left + MIN_CLIP_RECT_WIDTH;
                    }
                    clipRect.top = Math.max(getPaddingTop(), clipRect.top + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.top = clipRect.bottom - MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case RIGHT_CENTER:
                    clipRect.right = Math.min(getWidth() - getPaddingRight(), clipRect.right + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.right = clipRect.left + MIN_CLIP_RECT_WIDTH;
                    }
                    break;
                case RIGHT_BOTTOM:
                    clipRect.right = Math.min(getWidth() - getPaddingRight(), clipRect.right + point.x);
                    if (clipRect.width() < MIN_CLIP_RECT_WIDTH) {
                        clipRect.right = clipRect.left + MIN_CLIP_RECT_WIDTH;
                    }
                    clipRect.bottom = Math.min(getHeight() - getPaddingBottom(), clipRect.bottom + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.bottom = clipRect.top + MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case CENTER_TOP:
                    clipRect.top = Math.max(getPaddingTop(), clipRect.top + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.top = clipRect.bottom - MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case CENTER_BOTTOM:
                    clipRect.bottom = Math.min(getHeight() - getPaddingBottom(), clipRect.bottom + point.y);
                    if (clipRect.height() < MIN_CLIP_RECT_HEIGHT) {
                        clipRect.bottom = clipRect.top + MIN_CLIP_RECT_HEIGHT;
                    }
                    break;
                case CENTER_CENTER:
                    // Moves the whole rectangle, then computes one correcting shift per axis to
                    // bring it back inside the content area. Example: area x 20..420, rect
                    // 100..300, offset -120 gives -20..180, so dx is 40 and the result is 20..220.
                    // When the rectangle overhangs both sides, the right or bottom correction is
                    // the one kept.
                    clipRect.offset(point.x, point.y);
                    if (clipRect.left < getPaddingLeft()) {
                        dx = getPaddingLeft() - clipRect.left;
                    }
                    if (clipRect.top < getPaddingTop()) {
                        dy = getPaddingTop() - clipRect.top;
                    }

                    if (clipRect.right > getWidth() - getPaddingRight()) {
                        dx = getWidth() - getPaddingRight() - clipRect.right;
                    }

                    if (clipRect.bottom > getHeight() - getPaddingBottom()) {
                        dy = getHeight() - getPaddingBottom() - clipRect.bottom;
                    }

                    if (dx != 0 || dy != 0) {
                        clipRect.offset(dx, dy);
                    }

                    break;
                default:
                    break;
            }

            // Converts the edited rectangle back into insets; this runs for every indicator,
            // UNKNOW included, and the redraw shows the result.
            this.mBounds.set(clipRect.left - getPaddingLeft(),
                    clipRect.top - getPaddingTop(),
                    getWidth() - getPaddingRight() - clipRect.right,
                    getHeight() - getPaddingBottom() - clipRect.bottom);
            invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // The page child is drawn first so the lines, shadow and handles paint over it.
            super.draw(canvas);

            if (!mInitDone) {
                loadDefaultClipBounds();
                mInitDone = true;
            }

            RectF clipRect = getClipRect();
            Rect clipF = new Rect((int) clipRect.left, (int) clipRect.top, (int) clipRect.right, (int) clipRect.bottom);
            mLineDrawable.draw(canvas, clipF, Gravity.LEFT);
            mLineDrawable.draw(canvas, clipF, Gravity.TOP);
            mLineDrawable.draw(canvas, clipF, Gravity.RIGHT);
            mLineDrawable.draw(canvas, clipF, Gravity.BOTTOM);

            // Four bands shade everything outside the crop: full-width bands above and below, and
            // side strips only between its top and bottom so no area is shaded twice.
            canvas.drawRect(new Rect(0, 0, getWidth(), clipF.top), mShadowPaint);
            canvas.drawRect(new Rect(0, clipF.bottom, getWidth(), getHeight()), mShadowPaint);
            canvas.drawRect(new Rect(0, clipF.top, clipF.left, clipF.bottom), mShadowPaint);
            canvas.drawRect(new Rect(clipF.right, clipF.top, getWidth(), clipF.bottom), mShadowPaint);

            // Enlarges the rectangle by half a handle on each side so that a handle aligned to a
            // corner or edge of the enlarged rectangle sits centred on the crop line.
            clipF.left -= mIndicatorDrawable.getIntrinsicWidth() / 2;
            clipF.right += mIndicatorDrawable.getIntrinsicWidth() / 2;
            clipF.top -= mIndicatorDrawable.getIntrinsicHeight() / 2;
            clipF.bottom += mIndicatorDrawable.getIntrinsicHeight() / 2;

            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.LEFT | Gravity.TOP);
            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.LEFT | Gravity.BOTTOM);
            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.LEFT | Gravity.CENTER_VERTICAL);

            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.RIGHT | Gravity.TOP);
            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.RIGHT | Gravity.BOTTOM);
            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            ReaderUi.drawDrawable(canvas, mIndicatorDrawable, clipF, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        }

        /**
         * The child's default insets are already in pixels of the content area, so they are copied
         * as-is. Showing the bubble here makes it appear once the first crop is known.
         */
        private void loadDefaultClipBounds() {
            RectF bounds = mFixedPageView.getDefaultClipBounds();
            mBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
            FixedPageClipView.this.showToolView();
        }

        /**
         * Example: width 480, padding 20, right inset 30 gives a right edge at 480 - 20 - 30 =
         * 430.
         */
        private RectF getClipRect() {
            return new RectF(getPaddingLeft() + mBounds.left, getPaddingTop() + mBounds.top,
                    getWidth() - getPaddingRight() - mBounds.right, getHeight() - getPaddingBottom() - mBounds.bottom);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
        }

        // Pads the view so the page keeps its aspect ratio within the available area.
        private void setViewPadding() {
            // 20 dp is the minimum gap on every side; when the page image has no usable size, this
            // uniform padding is used.
            int paddings = ReaderUi.dip2px(getContext(), 20f);
            int hPadding = paddings;
            int vPadding = paddings;

            int width = getWidth();
            int height = getHeight();
            Drawable drawable = mFixedPageView.getPageDrawable();

            if (drawable != null && drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0) {
                float widthHeightRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();

                // Landscape starts from the available height and checks the width; the other
                // branch starts from the width and checks the height. Whichever dimension would
                // overflow is limited to the minimum gap, and the other side is centred.
                if (mReadingFeature.isLandscapeOriented()) {
                    int tempWidth = Math.round((height - 2 * paddings) * widthHeightRatio);
                    if (tempWidth > width - 2 * paddings) {
                        hPadding = paddings;
                        vPadding = (height - Math.round((width - 2 * paddings) / widthHeightRatio)) / 2;
                    } else {
                        vPadding = paddings;
                        hPadding = (width - tempWidth) / 2;
                    }

                } else {
                    // Example: width 440, height 700, ratio 0.5 gives 400 / 0.5 = 800, which
                    // exceeds 660. So vertical padding stays 20 and horizontal padding becomes
                    // (440 - 330) / 2 = 55.
                    int tempHeight = Math.round((width - 2 * paddings) / widthHeightRatio);
                    if (tempHeight > height - 2 * paddings) {
                        vPadding = paddings;
                        hPadding = (width - Math.round((height - 2 * paddings) * widthHeightRatio)) / 2;
                    } else {
                        vPadding = (height - tempHeight) / 2;
                        hPadding = paddings;
                    }

                }
            }

            setPadding(hPadding, vPadding, hPadding, vPadding);
        }

    }

    /**
     * Identifies which handle, if any, a touch grabbed; UNKNOW makes a drag leave the rectangle
     * unchanged.
     */
    public enum ClipIndicator {
        UNKNOW,
        LEFT_TOP,
        LEFT_CENTER,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_CENTER,
        RIGHT_BOTTOM,
        CENTER_TOP,
        CENTER_BOTTOM,
        CENTER_CENTER,
    }

    /**
     * Renders the page at the current reading position, stretched to fill this view, and derives
     * the default crop from its size.
     */
    private class FixedPageView extends View {

        private PageDrawable mPageDrawable;
        private final Drawable.Callback mPageCallback;
        private RectF mDefaultClipBounds;

        public FixedPageView(Context context) {
            super(context);

            PageAnchor pageAnchor = mReadingFeature.getCurrentPageAnchor();
            mPageDrawable = mReadingFeature.getDocument().getPageDrawable(pageAnchor, true);
            // The page drawable can request repaints; deferred scheduling is ignored.
            mPageCallback = new Drawable.Callback() {
                public void invalidateDrawable(Drawable d) {
                    invalidate();
                }

                public void scheduleDrawable(Drawable d, Runnable what, long when) {
                }

                public void unscheduleDrawable(Drawable d, Runnable what) {
                }
            };
            mPageDrawable.setCallback(mPageCallback);
            setWillNotDraw(false);
        }

        public Drawable getPageDrawable() {
            return mPageDrawable;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Bounds and visible limits are reset on every draw so the page always fills the
            // current view size.
            mPageDrawable.setBounds(0, 0, getWidth(), getHeight());
            mPageDrawable.setVisibleBounds(new Rect(0, 0, getWidth(), getHeight()));
            mPageDrawable.setMaxVisibleWidth(getWidth());
            mPageDrawable.setMaxVisibleHeight(getHeight());
            mPageDrawable.draw(canvas);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (mPageDrawable != null) {
                // Releases the page drawable when the view leaves the window.
                mPageDrawable.discard();
            }
        }

        private RectF getDefaultClipBounds() {
            // Computed once and cached, so a later size change does not update the defaults.
            if (mDefaultClipBounds == null) {
                mDefaultClipBounds = new RectF();
                RectF[] contentMargins = mFixedInfo.getContentMargins();
                // Margins repeat cyclically over pages; with two entries, even page indexes use
                // the first and odd ones the second. The array needs at least one entry.
                RectF contentMargin = contentMargins[mReadingFeature.getCurrentPageIndex() % contentMargins.length];
                // Stored margins are fractions of the page, scaled here to pixel insets of this
                // view.
                mDefaultClipBounds.left = contentMargin.left * getWidth();
                mDefaultClipBounds.right = contentMargin.right * getWidth();
                mDefaultClipBounds.top = contentMargin.top * getHeight();
                mDefaultClipBounds.bottom = contentMargin.bottom * getHeight();
            }
            return mDefaultClipBounds;
        }
    }
}
