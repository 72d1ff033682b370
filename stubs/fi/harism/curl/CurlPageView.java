// Stand-in for the harism page-curl view (customised): the same calls, pages turned without the 3-D curl.
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows the current page's bitmap; a drag or a smooth page turn flips to the neighbouring page at
 * its end (a fling past the middle commits, anything else snaps back).
 */
public class CurlPageView extends View {
    private PageProvider mPageProvider = null;
    private CurlAnchor mCurrentAnchor = new CurlAnchor();
    private CurlViewMode mViewMode = CurlViewMode.SHOW_ONE_PAGE;
    private CurlDirection mDirection = null;
    private boolean mRtlMode = false;
    private boolean mAnimating = false;
    private int mAnimationQuality = 20;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PointF mDragStart = null;
    private PointF mDragPos = null;

    public CurlPageView(Context context) {
        super(context);
    }

    public void setPageProvider(PageProvider provider) {
        mPageProvider = provider;
        invalidate();
    }

    public void setViewMode(CurlViewMode mode) {
        mViewMode = mode;
        invalidate();
    }

    public CurlViewMode getViewMode() {
        return mViewMode;
    }

    public void setCurrentPageAnchor(CurlAnchor anchor) {
        mCurrentAnchor = anchor == null ? new CurlAnchor() : anchor;
        invalidate();
    }

    public void setRtlMode(boolean rtl) {
        mRtlMode = rtl;
    }

    public void setAnimationQuality(int quality) {
        mAnimationQuality = quality;
    }

    public void setColorScale(float r, float g, float b) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(r, g, b, 1f);
        mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        invalidate();
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public CurlDirection getDirection() {
        return mDirection;
    }

    public void destroy() {
        mPageProvider = null;
        mCurrentAnchor = new CurlAnchor();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPageProvider != null) {
            mPageProvider.onPageSizeChanged(w, h);
            mPageProvider.afterSurfaceChanged();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageProvider == null) {
            return;
        }
        Bitmap background = mPageProvider.getBackgroundBitmap();
        Rect dst = new Rect(0, 0, getWidth(), getHeight());
        if (background != null && !background.isRecycled()) {
            canvas.drawBitmap(background, null, dst, mPaint);
        }
        if (mCurrentAnchor.mPageDrawable != null) {
            Bitmap page = mPageProvider.getPageBitmap(mCurrentAnchor);
            if (page != null && !page.isRecycled()) {
                canvas.drawBitmap(page, null, dst, mPaint);
            }
        }
        mPageProvider.afterDrawFrame();
    }

    private boolean canFlip(CurlDirection direction) {
        if (mPageProvider == null) {
            return false;
        }
        return direction == CurlDirection.PAGE_DOWN ? !mPageProvider.isLastPage(mCurrentAnchor) : !mPageProvider.isFirstPage(mCurrentAnchor);
    }

    private void flip(CurlDirection direction, boolean commit, Runnable onFinish, Runnable onCancel) {
        mAnimating = false;
        if (commit && canFlip(direction)) {
            CurlAnchor next = direction == CurlDirection.PAGE_DOWN ? mPageProvider.nextPageAnchor(mCurrentAnchor) : mPageProvider.prevPageAnchor(mCurrentAnchor);
            mPageProvider.flipPage(direction);
            if (next != null && next.mPageDrawable != null) {
                mCurrentAnchor = next;
            }
            mPageProvider.afterFlip(true);
            invalidate();
            if (onFinish != null) {
                onFinish.run();
            }
        } else {
            if (mPageProvider != null) {
                mPageProvider.afterFlip(false);
            }
            invalidate();
            if (onCancel != null) {
                onCancel.run();
            }
        }
        mDirection = null;
    }

    public void pageUpSmoothly(PointF pos, Runnable onFinish, Runnable onCancel) {
        mDirection = CurlDirection.PAGE_UP;
        flip(CurlDirection.PAGE_UP, true, onFinish, onCancel);
    }

    public void pageDownSmoothly(PointF pos, Runnable onFinish, Runnable onCancel) {
        mDirection = CurlDirection.PAGE_DOWN;
        flip(CurlDirection.PAGE_DOWN, true, onFinish, onCancel);
    }

    public void onDragStart(PointF pos, CurlDirection direction) {
        mDirection = direction;
        mAnimating = true;
        mDragStart = new PointF(pos.x, pos.y);
        mDragPos = new PointF(pos.x, pos.y);
    }

    public void onDragMove(PointF pos) {
        if (mDragPos != null) {
            mDragPos.set(pos.x, pos.y);
        }
    }

    /**
     * A drag ends in a flip when it is flung the page's way: to the left for the next page (to the
     * right in right-to-left mode), the other way for the previous one.
     */
    public void onDragEnd(PointF pos, PointF velocity) {
        CurlDirection direction = mDirection == null ? CurlDirection.PAGE_DOWN : mDirection;
        float v = mRtlMode ? -velocity.x : velocity.x;
        boolean commit = direction == CurlDirection.PAGE_DOWN ? v < 0 : v > 0;
        mDragStart = null;
        mDragPos = null;
        flip(direction, commit, null, null);
    }
}
