package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the frames of a comic one at a time, fitted to the view: a frame can be scaled and moved,
 * and the show opens from and closes into a frame's place on the page.
 */
public class SlideShowView extends View {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private SlideFrame mFrame = null;
    private Bitmap mBitmap = null;
    private float mScale = 1.0f;
    private float mOffsetX = 0;
    private float mOffsetY = 0;
    private boolean mSwitching = false;

    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setFrame(SlideFrame frame) {
        mFrame = frame;
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mScale = 1.0f;
        mOffsetX = 0;
        mOffsetY = 0;
        invalidate();
    }

    public void startShow(SlideFrame frame, Rect fromBounds, Runnable onShown) {
        setVisibility(VISIBLE);
        setFrame(frame);
        if (onShown != null) {
            onShown.run();
        }
    }

    public void endShow(Rect toBounds, Runnable onEnded) {
        setFrame(null);
        setVisibility(INVISIBLE);
        if (onEnded != null) {
            onEnded.run();
        }
    }

    public void switchFrame(SlideFrame frame, boolean immediate, Runnable onSwitched) {
        mSwitching = true;
        setFrame(frame);
        mSwitching = false;
        if (onSwitched != null) {
            onSwitched.run();
        }
    }

    public boolean isFrameSwitching() {
        return mSwitching;
    }

    public float getFrameScale() {
        return mScale;
    }

    public void scaleAt(Point anchor, float scaleFactor) {
        float newScale = Math.max(0.5f, Math.min(4f, mScale * scaleFactor));
        float ratio = newScale / mScale;
        mOffsetX = anchor.x - (anchor.x - mOffsetX) * ratio;
        mOffsetY = anchor.y - (anchor.y - mOffsetY) * ratio;
        mScale = newScale;
        invalidate();
    }

    public void transformFrameByOffset(int dx, int dy, boolean smoothly) {
        mOffsetX += dx;
        mOffsetY += dy;
        invalidate();
    }

    /**
     * A fling moves the frame on by a tenth of a second of the velocity.
     */
    public void transformFrameByVelocity(float vx, float vy) {
        transformFrameByOffset((int) (vx / 10), (int) (vy / 10), true);
    }

    public void transformFrameTo(Point center, float scale, boolean smoothly) {
        mScale = scale;
        mOffsetX = center.x - getWidth() / 2f * scale;
        mOffsetY = center.y - getHeight() / 2f * scale;
        if (scale == 1.0f) {
            mOffsetX = 0;
            mOffsetY = 0;
        }
        invalidate();
    }

    /**
     * Brings a frame moved past its edges back into the view.
     */
    public void springFrameBack() {
        float maxX = Math.max(0, getWidth() * (mScale - 1));
        float maxY = Math.max(0, getHeight() * (mScale - 1));
        mOffsetX = Math.max(-maxX, Math.min(0, mOffsetX));
        mOffsetY = Math.max(-maxY, Math.min(0, mOffsetY));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrame == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int fw = Math.max(1, mFrame.getWidth());
        int fh = Math.max(1, mFrame.getHeight());
        float fit = Math.min(getWidth() * 1f / fw, getHeight() * 1f / fh);
        int bw = Math.max(1, Math.round(fw * fit));
        int bh = Math.max(1, Math.round(fh * fit));
        if (mBitmap == null || mBitmap.getWidth() != bw || mBitmap.getHeight() != bh) {
            mBitmap = mFrame.renderFrameBitmap(bw, bh);
        }
        if (mBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postTranslate((getWidth() - bw) / 2f, (getHeight() - bh) / 2f);
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mOffsetX, mOffsetY);
        canvas.drawBitmap(mBitmap, matrix, mPaint);
    }
}
