/*
 * Draws a multi-callout picture at its source image size and tracks which callout is selected,
 * where -1 means the whole picture. Each selection goes to the presenter as an index, a scale and
 * a centre point. The picture bitmap arrives through a callback after attach. An optional sharper
 * image is decoded in an AsyncTask and a generation counter drops stale results. Both bitmaps are
 * recycled on detach.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.common.AsyncTaskUtils;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.document.Callout;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.ui.general.ReaderUi;

/** 渲染多热区图片的ImageView. */
public class MultiCalloutImageView extends ViewGroup {
    /**
     * Receives every selection, together with the zoom target computed in showCallout.
     */
    private final MultiCalloutPresenter mPresenter;

    private final MultiCallout mMultiCallout;

    // 当前选中热区索引
    private int mShowingIndex = -1;

    /**
     * Bitmap from getPictureBitmap, kept only while attached and recycled on detach.
     */
    private Bitmap mPicBitmap = null;

    /**
     * Image decoded at the view's current size; when present and not recycled it is drawn instead
     * of mPicBitmap.
     */
    private Bitmap mClearImage = null;

    /**
     * Bumped by every recycleClearImage call; a background load whose captured value no longer
     * matches is thrown away.
     */
    private int mClearImageGeneration = 0;

    public MultiCalloutImageView(Context context, MultiCallout multiCallout,
                                 MultiCalloutPresenter presenter) {
        super(context);
        setWillNotDraw(false);

        mPresenter = presenter;
        mMultiCallout = multiCallout;

        setShowClearImage(false);
    }

    /** 复位热区图片 */
    public void reset() {
        // Only clears the index and does not call the presenter.
        mShowingIndex = -1;
    }

    /** 显示上一个热区 */
    public void showPrevCallout() {
        // Stepping back passes through -1: with 3 callouts, 0 goes to -1, and -1 gives -2, which
        // wraps to 2.
        int index = mShowingIndex - 1;
        if (index < -1) {
            index = mMultiCallout.getCalloutCount() - 1;
        }
        showCallout(index);
    }

    /** 显示后一个热区 */
    public void showNextCallout() {
        // With 3 callouts, 2 gives 3, which is past the last index and wraps to -1; -1 then gives
        // 0.
        int index = mShowingIndex + 1;
        if (index > mMultiCallout.getCalloutCount() - 1) {
            index = -1;
        }
        showCallout(index);
    }

    /** 显示指定索引的热区 */
    public boolean showCallout(int index) {
        // Returns true when the presenter was called. Choosing the callout that is already
        // selected does nothing and returns false, but choosing -1 again still re-centres on the
        // whole picture at scale 1.
        if (mShowingIndex != index) {
            mShowingIndex = index;

            final Callout callout = index < 0 ? null : mMultiCallout.getCallout(index);

            float scale = index < 0 ? 1 : callout.getScale();
            // For -1 the centre is the view midpoint, computed with integer division before it
            // becomes a float.
            float targetX = index < 0 ? getWidth() / 2 : callout.getTargetPos().x;
            float targetY = index < 0 ? getHeight() / 2 : callout.getTargetPos().y;

            mPresenter.showCallout(index, scale, targetX, targetY);

            return true;
        } else if (mShowingIndex == -1) {
            mPresenter.showCallout(mShowingIndex, 1, getWidth() / 2, getHeight() / 2);

            return true;
        }
        return false;
    }

    /**
     * Maps the callout's target point from this view's coordinates into anchorView's coordinates;
     * anchorIndex must be a valid callout index.
     */
    public PointF locationOfCalloutAnchor(View anchorView, int anchorIndex) {
        Callout callout = mMultiCallout.getCallout(anchorIndex);
        return UiUtils.transformPoint(new PointF(callout.getTargetPos().x,
                callout.getTargetPos().y), this, anchorView);
    }

    /** 设置是否显示清晰图 */
    public void setShowClearImage(boolean showClearImage) {
        // Recycling first bumps the generation, so a load started earlier is dropped when it
        // finishes.
        recycleClearImage();
        if (showClearImage) {
            showClearImage();
        } else {
            recycleClearImage();
        }
    }

    /** 碰撞检测并显示指定的热区 */
    public boolean hitTestAndShowCallout(PointF pos) {
        // Each target has a square hit box 40 dp on a side, converted to pixels; if that is 80 px,
        // the box reaches 40 px each way from the target. The first callout in order whose box
        // holds pos wins.
        for (int i = 0; i < mMultiCallout.getCalloutCount(); i++) {
            PointF point = mMultiCallout.getCallout(i).getTargetPos();
            int width = ReaderUi.dip2px(getContext(), 40);
            int height = ReaderUi.dip2px(getContext(), 40);

            RectF dstF = new RectF(point.x - width / 2, point.y - height / 2, point.x + width / 2,
                    point.y + height / 2);

            if (dstF.contains(pos.x, pos.y)) {
                // Stops at the first hit, even if showCallout returns false because that callout
                // is already selected.
                return showCallout(i);
            }
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view's size is the source image's size in pixels, whatever the measure specs ask
        // for.
        setMeasuredDimension(mMultiCallout.getImageContent().getSourceImageWidth(),
                mMultiCallout.getImageContent().getSourceImageHeight());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A null window token means the view was detached before the callback ran, so the bitmap
        // is recycled instead of being kept.
        mMultiCallout.getPictureBitmap(new ParamRunnable<Bitmap>() {
            @Override
            public void run(Bitmap bitmap) {
                if (getWindowToken() != null) {
                    mPicBitmap = bitmap;
                    invalidate();
                } else if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Also bumps the generation, so a clear-image load still running is discarded.
        recycleClearImage();
        if (mPicBitmap != null) {
            mPicBitmap.recycle();
            mPicBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect(0, 0, getWidth(), getHeight());

        // Either bitmap is scaled to fill the whole view bounds.
        if (mClearImage != null && !mClearImage.isRecycled()) {
            canvas.drawBitmap(mClearImage, null, rect, null);
        } else if (mPicBitmap != null) {
            canvas.drawBitmap(mPicBitmap, null, rect, null);
        }
    }

    private void showClearImage() {
        // Captures the counter so onPostExecute can tell whether a recycle happened while
        // decoding.
        final int generation = mClearImageGeneration;
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
            private Bitmap mImage;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the worker thread and decodes the source image region that covers the
                // view's width and height, at that size.
                mImage = ManagedContext.of(getContext()).queryFeature(ReadingFeature.class)
                        .getDocument().getImageBitmap(
                                mMultiCallout.getImageContent().getSourceImagePath(),
                                new Rect(0, 0, getWidth(), getHeight()), getWidth(), getHeight());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // A mismatch means the image was dismissed or detached after this task started, so
                // the result is recycled and dropped.
                if (generation != mClearImageGeneration) {
                    if (mImage != null) {
                        mImage.recycle();
                    }
                    return;
                }
                // recycleClearImage bumps the counter, and the next line restores the captured
                // value, so after a successful load the counter equals its value when the load
                // began.
                recycleClearImage();
                mClearImageGeneration = generation;
                mClearImage = mImage;
                invalidate();
            }
        }, new Void[0]);
    }

    private void recycleClearImage() {
        // The counter is bumped even when there is nothing to recycle, and that is what
        // invalidates loads in progress.
        mClearImageGeneration++;
        if (mClearImage != null) {
            mClearImage.recycle();
            mClearImage = null;
        }
    }
}
