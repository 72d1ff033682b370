/*
 * Shows a poster picture that is folded along one edge, and unfolds it when the picture is opened.
 * ContentView cuts the poster bitmap into a left and a right region around the folded region and
 * draws each in its own view inside a TransformView. The folded half starts turned 90 degrees
 * about the seam, so it is edge-on. WatchingView, returned by newWatchingView, animates that half
 * flat after expanding and folds it back on collapse. The constructor also adds a corner expand
 * icon as the extra view; clicking it calls requestOpen, and it is hidden while the poster is
 * expanded.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlerio.core.ui.TransformView;
import com.evlerio.core.ui.TransformView.DrawingTransform;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.readercore.R;

public class PosterView extends DocImageView {
    /**
     * Horizontal row of two TransformViews, left half then right half, meeting at the edge of the
     * folded region; both halves read mPoster, so this must be built after mPoster is set.
     */
    private class ContentView extends LinearLayout {
        private final int mImageWidth;
        private final int mImageHeight;
        private final Bitmap mImageBitmap;
        private final Rect mLeftRegion;
        private final Rect mRightRegion;
        private final View mLeftImageView;
        private final View mRightImageView;
        private final TransformView mLeftTransformView;
        private final TransformView mRightTransformView;

        public ContentView(Context context) {
            super(context);

            // Children are not clipped to this layout's bounds, so a half drawn with a 3D rotation
            // is not cut off.
            setClipChildren(false);

            mImageWidth = mPoster.getImageContent().getSourceImageWidth();
            mImageHeight = mPoster.getImageContent().getSourceImageHeight();
            mImageBitmap = mPoster.getPosterBitmap();

            // Only one side is expected to be folded. Example: image 1000 wide with folded region
            // x 600..1000 on the right gives left region (0, 0, 600, height) and right region
            // equal to the folded region.
            if (mPoster.isLeftSideFolded()) {
                mLeftRegion = mPoster.getFoldedRegion();
            } else {
                mLeftRegion = new Rect(0, 0, mPoster.getFoldedRegion().left, mImageHeight);
            }
            if (mPoster.isRightSideFolded()) {
                mRightRegion = mPoster.getFoldedRegion();
            } else {
                mRightRegion = new Rect(mPoster.getFoldedRegion().right, 0, mImageWidth, mImageHeight);
            }

            mLeftImageView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // The source region is mapped onto a same-size rectangle at the view's origin,
                    // so the region is drawn at one-to-one scale; the rectangle comes from a
                    // shared pool and goes back to it after drawing.
                    Rect dstRct = UiUtils.tempRects.acquire();
                    dstRct.set(0, 0, mLeftRegion.width(), mLeftRegion.height());
                    canvas.drawBitmap(mImageBitmap, mLeftRegion, dstRct, null);
                    UiUtils.tempRects.release(dstRct);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The measure specs are ignored: the view is always exactly as large as its
                    // bitmap region, so the two halves line up side by side as they do in the
                    // source image.
                    setMeasuredDimension(mLeftRegion.width(), mLeftRegion.height());
                }
            };
            mRightImageView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    Rect dstRct = UiUtils.tempRects.acquire();
                    dstRct.set(0, 0, mRightRegion.width(), mRightRegion.height());
                    canvas.drawBitmap(mImageBitmap, mRightRegion, dstRct, null);
                    UiUtils.tempRects.release(dstRct);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(mRightRegion.width(), mRightRegion.height());
                }
            };

            mLeftTransformView = new TransformView(context);
            mLeftTransformView.addView(mLeftImageView, new TransformView.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mRightTransformView = new TransformView(context);
            mRightTransformView.addView(mRightImageView, new TransformView.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            addView(mLeftTransformView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            addView(mRightTransformView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOrientation(LinearLayout.HORIZONTAL);

            // Each half pivots on the seam: the left half at its right edge (1, 0.5) and the right
            // half at its left edge (0, 0.5). Only the folded half gets a 90 degree Y rotation,
            // -90 for left and +90 for right, leaving it edge-on.
            TransformView.DrawingTransform dt = new TransformView.DrawingTransform();
            dt.setCenter(1f, 0.5f);
            TransformView.DrawingTransform dt2 = new TransformView.DrawingTransform();
            dt2.setCenter(0f, 0.5f);
            if (mPoster.isLeftSideFolded()) {
                dt.setRotationY(-90f);
            } else {
                dt2.setRotationY(90f);
            }
            mLeftTransformView.setChildDrawingTransform(mLeftImageView, dt);
            mRightTransformView.setChildDrawingTransform(mRightImageView, dt2);
        }

        /**
         * Animates only the folded half from its current rotation to 0 about the same seam pivot;
         * the pivot is set again because the target is a new transform.
         */
        public void expandSmoothly() {
            if (mPoster.isLeftSideFolded()) {
                DrawingTransform leftDt = new DrawingTransform();
                leftDt.setCenter(1f, 0.5f);
                leftDt.setRotationY(0f);
                mLeftTransformView.animate(mLeftImageView, leftDt, UiUtils.getScaledDuration(1));
            } else {
                DrawingTransform rightDt = new DrawingTransform();
                rightDt.setCenter(0f, 0.5f);
                rightDt.setRotationY(0f);
                mRightTransformView.animate(mRightImageView, rightDt, UiUtils.getScaledDuration(1));
            }
        }

        /**
         * Reverse of expandSmoothly: the folded half turns back to -90 (left) or +90 (right),
         * edge-on again.
         */
        public void collapseSmoothly() {
            if (mPoster.isLeftSideFolded()) {
                DrawingTransform leftDt = new DrawingTransform();
                leftDt.setCenter(1f, 0.5f);
                leftDt.setRotationY(-90f);
                mLeftTransformView.animate(mLeftImageView, leftDt, UiUtils.getScaledDuration(1));
            } else {
                DrawingTransform rightDt = new DrawingTransform();
                rightDt.setCenter(0f, 0.5f);
                rightDt.setRotationY(90f);
                mRightTransformView.animate(mRightImageView, rightDt, UiUtils.getScaledDuration(1));
            }
        }
    }

    public class WatchingView extends DocImageWatchingView {

        public WatchingView(Context context) {
            super(context);
        }

        @Override
        public void runAfterExpand() {
            // The content is fitted to the screen before the unfold starts, so the flat poster
            // lands at its fitted size.
            makeContentToFitScreen(true);
            mContentView.expandSmoothly();
        }

        @Override
        public void runWhenCollapsed() {
            super.runWhenCollapsed();
            mContentView.collapseSmoothly();
            // Showing the expand icon again once the poster is collapsed; runWhenExpand hides it.
            PosterView.this.showExtraView();
        }

        @Override
        public void runWhenExpand() {
            super.runWhenExpand();
            PosterView.this.hideExtraView();
        }

        @Override
        protected float getContentStaticScale() {
            return (float) mPoster.getWidth() / mPoster.getSourceRegion().width();
        }

        @Override
        protected Point getContentStaticCenter() {
            return new Point(mPoster.getSourceRegion().centerX(), mPoster.getSourceRegion().centerY());
        }
    }

    private final Poster mPoster;
    private final ContentView mContentView;

    public PosterView(Context context, DocPagePresenter presenter, Poster poster, Rect visibleBounds) {
        super(context, presenter, visibleBounds, poster);

        mPoster = poster;

        // Must follow the mPoster assignment, because the ContentView constructor reads mPoster.
        mContentView = new ContentView(getContext());
        getWatchingView().setContentView(mContentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        setDrawBorder(false);

        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER);
        iv.setImageDrawable(getResources().getDrawable(R.drawable.reading__shared__expand_poster));
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestOpen();
            }
        });

        // Clip bounds of the poster on the page, used to place the expand icon at the poster's
        // corner and not at the corner of the visible area.
        Rect bounds = presenter.getPageDrawable().getClipBounds(mPoster);
        int margin = UiUtils.dip2px(context, 15);
        FrameLayout fl = new FrameLayout(context);
        // Right and bottom padding push the icon in from the visible bounds to the poster's clip
        // bounds plus a 15dp margin. Example: visibleBounds.right 1080, bounds.right 1000, margin
        // 45px gives right padding 125, so with BOTTOM|RIGHT gravity the icon sits 15dp inside the
        // poster's corner.
        fl.setPadding(margin, margin, visibleBounds.right - bounds.right + margin, visibleBounds.bottom
                - bounds.bottom + margin);
        fl.addView(iv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setExtraView(fl, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        // Makes the icon visible from the start, before any expand or collapse has run.
        forceShowExtraView();
    }

    @Override
    public boolean isPinchEnabled() {
        // Pinch, click and smooth interaction are all turned off here; the poster opens through
        // the icon.
        return false;
    }

    @Override
    public boolean isClickedEnabled() {
        return false;
    }

    @Override
    public boolean isInteractSmoothly() {
        return false;
    }

    @Override
    public DocImageWatchingView newWatchingView(Picture picture) {
        // The picture argument is ignored; the watching view reads everything from mPoster.
        return new WatchingView(getContext());
    }

    @Override
    public void onZoomIn() {
    }

    @Override
    public void onZoomOut() {
    }
}
