package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * A frame that lays each child out turned by its layout transform (a quarter turn swaps its
 * width and height) and draws it through its drawing transform (alpha, offset, turn, scale and a
 * clip), which can be animated.
 */
public class TransformView extends ViewGroup implements ViewTransformer {

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * How far the child is moved from the place its gravity gives it.
         */
        public int mOffsetX = 0;
        public int mOffsetY = 0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }

        public LayoutParams(int width, int height, int gravity, int offsetX, int offsetY) {
            super(width, height, gravity);
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * How a child is laid out: turned by a multiple of a quarter turn.
     */
    public static class LayoutTransform {
        private float mRotationZ;

        public LayoutTransform() {
            this(0f);
        }

        public LayoutTransform(float rotationZ) {
            mRotationZ = rotationZ;
        }

        public LayoutTransform(LayoutTransform other) {
            mRotationZ = other == null ? 0f : other.mRotationZ;
        }

        public float getRotationZ() {
            return mRotationZ;
        }

        public void setRotationZ(float rotationZ) {
            mRotationZ = rotationZ;
        }

        boolean isQuarterTurned() {
            int quarters = Math.round(UiUtils.normalizeDegree(mRotationZ, 0, 360) / 90f) % 4;
            return quarters == 1 || quarters == 3;
        }
    }

    /**
     * How a child is drawn: alpha, offset from its place, turn and scale around its centre, and
     * clip margins (parts of its width and height cut from each side).
     */
    public static class DrawingTransform {
        private float mAlpha = 1f;
        private float mOffsetX = 0f;
        private float mOffsetY = 0f;
        private float mRotationZ = 0f;
        private float mScaleX = 1f;
        private float mScaleY = 1f;
        private float mClipLeft = 0f;
        private float mClipTop = 0f;
        private float mClipRight = 0f;
        private float mClipBottom = 0f;
        private float mCenterX = 0.5f;
        private float mCenterY = 0.5f;
        private float mRotationY = 0f;

        public DrawingTransform() {
        }

        public DrawingTransform(float alpha) {
            mAlpha = alpha;
        }

        public DrawingTransform(float alpha, float offsetX, float offsetY, float rotationZ, float scaleX, float scaleY) {
            mAlpha = alpha;
            mOffsetX = offsetX;
            mOffsetY = offsetY;
            mRotationZ = rotationZ;
            mScaleX = scaleX;
            mScaleY = scaleY;
        }

        public DrawingTransform(DrawingTransform other) {
            if (other != null) {
                set(other);
            }
        }

        public void set(DrawingTransform other) {
            mAlpha = other.mAlpha;
            mOffsetX = other.mOffsetX;
            mOffsetY = other.mOffsetY;
            mRotationZ = other.mRotationZ;
            mScaleX = other.mScaleX;
            mScaleY = other.mScaleY;
            mClipLeft = other.mClipLeft;
            mClipTop = other.mClipTop;
            mClipRight = other.mClipRight;
            mClipBottom = other.mClipBottom;
            mCenterX = other.mCenterX;
            mCenterY = other.mCenterY;
            mRotationY = other.mRotationY;
        }

        /**
         * The pivot of turns and scaling, as parts of the child's width and height.
         */
        public void setCenter(float x, float y) {
            mCenterX = x;
            mCenterY = y;
        }

        public float getCenterX() {
            return mCenterX;
        }

        public float getCenterY() {
            return mCenterY;
        }

        /**
         * A turn about the vertical axis through the pivot, in degrees (seen in perspective).
         */
        public float getRotationY() {
            return mRotationY;
        }

        public void setRotationY(float rotationY) {
            mRotationY = rotationY;
        }

        public float getAlpha() {
            return mAlpha;
        }

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }

        public float getOffsetX() {
            return mOffsetX;
        }

        public float getOffsetY() {
            return mOffsetY;
        }

        public void setOffset(float x, float y) {
            mOffsetX = x;
            mOffsetY = y;
        }

        public float getRotationZ() {
            return mRotationZ;
        }

        public void setRotationZ(float rotationZ) {
            mRotationZ = rotationZ;
        }

        public float getScaleX() {
            return mScaleX;
        }

        public float getScaleY() {
            return mScaleY;
        }

        public void setScale(float scaleX, float scaleY) {
            mScaleX = scaleX;
            mScaleY = scaleY;
        }

        public void setClipMargin(float left, float top, float right, float bottom) {
            mClipLeft = left;
            mClipTop = top;
            mClipRight = right;
            mClipBottom = bottom;
        }

        boolean hasClip() {
            return mClipLeft != 0 || mClipTop != 0 || mClipRight != 0 || mClipBottom != 0;
        }

        static DrawingTransform between(DrawingTransform a, DrawingTransform b, float t) {
            DrawingTransform r = new DrawingTransform();
            r.mAlpha = a.mAlpha + (b.mAlpha - a.mAlpha) * t;
            r.mOffsetX = a.mOffsetX + (b.mOffsetX - a.mOffsetX) * t;
            r.mOffsetY = a.mOffsetY + (b.mOffsetY - a.mOffsetY) * t;
            r.mRotationZ = a.mRotationZ + (b.mRotationZ - a.mRotationZ) * t;
            r.mScaleX = a.mScaleX + (b.mScaleX - a.mScaleX) * t;
            r.mScaleY = a.mScaleY + (b.mScaleY - a.mScaleY) * t;
            r.mClipLeft = a.mClipLeft + (b.mClipLeft - a.mClipLeft) * t;
            r.mClipTop = a.mClipTop + (b.mClipTop - a.mClipTop) * t;
            r.mClipRight = a.mClipRight + (b.mClipRight - a.mClipRight) * t;
            r.mClipBottom = a.mClipBottom + (b.mClipBottom - a.mClipBottom) * t;
            r.mCenterX = a.mCenterX + (b.mCenterX - a.mCenterX) * t;
            r.mCenterY = a.mCenterY + (b.mCenterY - a.mCenterY) * t;
            r.mRotationY = a.mRotationY + (b.mRotationY - a.mRotationY) * t;
            return r;
        }
    }

    private final HashMap<View, LayoutTransform> mLayoutTransforms = new HashMap<View, LayoutTransform>();
    private final HashMap<View, DrawingTransform> mDrawingTransforms = new HashMap<View, DrawingTransform>();
    private final HashMap<View, Animator> mAnimators = new HashMap<View, Animator>();
    private final Matrix mMatrix = new Matrix();

    public TransformView(Context context) {
        this(context, null);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    // ---- transforms ----

    public LayoutTransform getChildLayoutTransform(View child) {
        LayoutTransform t = mLayoutTransforms.get(child);
        return t == null ? new LayoutTransform() : new LayoutTransform(t);
    }

    public void setChildLayoutTransform(View child, LayoutTransform transform) {
        mLayoutTransforms.put(child, new LayoutTransform(transform));
        requestLayout();
        invalidate();
    }

    public DrawingTransform getChildDrawingTransform(View child) {
        DrawingTransform t = mDrawingTransforms.get(child);
        return t == null ? new DrawingTransform() : new DrawingTransform(t);
    }

    public void setChildDrawingTransform(View child, DrawingTransform transform) {
        Animator animator = mAnimators.remove(child);
        if (animator != null) {
            animator.cancel();
        }
        applyDrawingTransform(child, transform);
    }

    private void applyDrawingTransform(View child, DrawingTransform transform) {
        mDrawingTransforms.put(child, new DrawingTransform(transform));
        invalidate();
    }

    /**
     * Moves the child's drawing transform from what it is now to the given one.
     */
    public void animate(View child, DrawingTransform to, int duration) {
        animate(child, getChildDrawingTransform(child), to, duration, null, null);
    }

    public void animate(View child, DrawingTransform to, int duration, Runnable onFinish) {
        animate(child, getChildDrawingTransform(child), to, duration, onFinish, null);
    }

    public void animate(View child, DrawingTransform to, int duration, Runnable onFinish, Runnable onCancel) {
        animate(child, getChildDrawingTransform(child), to, duration, onFinish, onCancel);
    }

    public void animate(View child, DrawingTransform from, DrawingTransform to, int duration) {
        animate(child, from, to, duration, null, null);
    }

    public void animate(View child, DrawingTransform from, DrawingTransform to, int duration, Runnable onFinish) {
        animate(child, from, to, duration, onFinish, null);
    }

    public void animate(View child, DrawingTransform from, DrawingTransform to, int duration,
                        Runnable onFinish, Runnable onCancel) {
        Animator old = mAnimators.remove(child);
        if (old != null) {
            old.cancel();
        }
        if (duration <= 0) {
            applyDrawingTransform(child, to);
            if (onFinish != null) {
                com.evlerio.core.sys.MainThread.runLater(onFinish);
            }
            return;
        }
        Animator animator = new Animator(child, new DrawingTransform(from), new DrawingTransform(to), duration, onFinish, onCancel);
        mAnimators.put(child, animator);
        applyDrawingTransform(child, from);
        postOnAnimation(animator);
    }

    private final class Animator implements Runnable {
        private final View mChild;
        private final DrawingTransform mFrom;
        private final DrawingTransform mTo;
        private final int mDuration;
        private final Runnable mOnFinish;
        private final Runnable mOnCancel;
        private long mStart = -1;
        private boolean mDone = false;

        Animator(View child, DrawingTransform from, DrawingTransform to, int duration, Runnable onFinish, Runnable onCancel) {
            mChild = child;
            mFrom = from;
            mTo = to;
            mDuration = duration;
            mOnFinish = onFinish;
            mOnCancel = onCancel;
        }

        @Override
        public void run() {
            if (mDone) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (mStart < 0) {
                mStart = now;
            }
            float t = Math.min(1f, (now - mStart) / (float) mDuration);
            applyDrawingTransform(mChild, DrawingTransform.between(mFrom, mTo, t));
            if (t < 1f) {
                postOnAnimation(this);
                return;
            }
            mDone = true;
            if (mAnimators.get(mChild) == this) {
                mAnimators.remove(mChild);
            }
            if (mOnFinish != null) {
                mOnFinish.run();
            }
        }

        void cancel() {
            if (mDone) {
                return;
            }
            mDone = true;
            removeCallbacks(this);
            if (mOnCancel != null) {
                mOnCancel.run();
            }
        }
    }

    @Override
    public Matrix getChildTransformMatrix(View child) {
        Matrix m = new Matrix();
        float cx = child.getWidth() / 2f;
        float cy = child.getHeight() / 2f;
        LayoutTransform lt = mLayoutTransforms.get(child);
        if (lt != null && lt.getRotationZ() != 0) {
            m.postRotate(lt.getRotationZ(), cx, cy);
        }
        DrawingTransform dt = mDrawingTransforms.get(child);
        if (dt != null) {
            float px = child.getWidth() * dt.getCenterX();
            float py = child.getHeight() * dt.getCenterY();
            m.postScale(dt.getScaleX(), dt.getScaleY(), px, py);
            m.postRotate(dt.getRotationZ(), px, py);
            if (dt.getRotationY() != 0) {
                android.graphics.Camera camera = new android.graphics.Camera();
                Matrix turn = new Matrix();
                camera.save();
                camera.rotateY(dt.getRotationY());
                camera.getMatrix(turn);
                camera.restore();
                turn.preTranslate(-px, -py);
                turn.postTranslate(px, py);
                m.postConcat(turn);
            }
            m.postTranslate(dt.getOffsetX(), dt.getOffsetY());
        }
        return m;
    }

    // ---- layout and drawing ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutTransform lt = mLayoutTransforms.get(child);
            boolean swap = lt != null && lt.isQuarterTurned();
            int ws = swap ? heightMeasureSpec : widthMeasureSpec;
            int hs = swap ? widthMeasureSpec : heightMeasureSpec;
            measureChild(child, ws, hs);
            int w = swap ? child.getMeasuredHeight() : child.getMeasuredWidth();
            int h = swap ? child.getMeasuredWidth() : child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, w);
            maxHeight = Math.max(maxHeight, h);
        }
        setMeasuredDimension(resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(maxHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutTransform lt = mLayoutTransforms.get(child);
            boolean swap = lt != null && lt.isQuarterTurned();
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            int shownW = swap ? ch : cw;
            int shownH = swap ? cw : ch;
            int gravity = Gravity.LEFT | Gravity.TOP;
            if (child.getLayoutParams() instanceof FrameLayout.LayoutParams
                    && ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity != FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
            }
            android.graphics.Rect container = new android.graphics.Rect(0, 0, width, height);
            android.graphics.Rect placed = new android.graphics.Rect();
            Gravity.apply(gravity, shownW, shownH, container, placed);
            // A turned child is laid out so that its centre lands on the centre of its place.
            int left = placed.centerX() - cw / 2;
            int top = placed.centerY() - ch / 2;
            if (child.getLayoutParams() instanceof LayoutParams) {
                left += ((LayoutParams) child.getLayoutParams()).mOffsetX;
                top += ((LayoutParams) child.getLayoutParams()).mOffsetY;
            }
            child.layout(left, top, left + cw, top + ch);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        DrawingTransform dt = mDrawingTransforms.get(child);
        LayoutTransform lt = mLayoutTransforms.get(child);
        if (dt == null && (lt == null || lt.getRotationZ() == 0)) {
            return super.drawChild(canvas, child, drawingTime);
        }
        if (dt != null && dt.getAlpha() <= 0f) {
            return false;
        }
        int save = canvas.save();
        canvas.translate(child.getLeft(), child.getTop());
        mMatrix.set(getChildTransformMatrix(child));
        canvas.concat(mMatrix);
        if (dt != null && dt.hasClip()) {
            float w = child.getWidth();
            float h = child.getHeight();
            canvas.clipRect(new RectF(w * dt.mClipLeft, h * dt.mClipTop, w * (1 - dt.mClipRight), h * (1 - dt.mClipBottom)));
        }
        if (dt != null && dt.getAlpha() < 1f) {
            canvas.saveLayerAlpha(0, 0, child.getWidth(), child.getHeight(), Math.round(dt.getAlpha() * 255));
        }
        canvas.translate(-child.getLeft(), -child.getTop());
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return more;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Animator animator = mAnimators.remove(child);
        if (animator != null) {
            animator.cancel();
        }
        mLayoutTransforms.remove(child);
        mDrawingTransforms.remove(child);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams;
    }
}
