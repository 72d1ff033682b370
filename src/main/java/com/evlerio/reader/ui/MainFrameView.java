/*
 * Lays out its children like a simple frame, can pin any child to fixed distances from the screen
 * edges, and multiplies a single colour over everything it draws. pinView stores a child's
 * screen-relative margins in mPinMap. onMeasure and onLayout rebuild a rectangle from those
 * margins and the current display size, convert it back into this view's coordinates, and give the
 * child exactly that size and place. Unpinned children are measured with the parent's specs and
 * placed at the top-left corner. setRgbDensity sets the tint that draw paints over the finished
 * content with a multiply blend.
 */
package com.evlerio.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evlerio.core.ui.UiUtils;

import java.util.HashMap;

public class MainFrameView extends ViewGroup {
    /**
     * Keyed by the child View itself. A view has an entry only while it is pinned, and its PinInfo
     * holds the margins captured at the moment it was pinned.
     */
    private final HashMap<View, PinInfo> mPinMap = new HashMap();
    /**
     * Opaque white stands for no tint, and draw skips painting in that case.
     */
    private int mRgbDensity;
    private Paint mPaint;

    public MainFrameView(Context context) {
        this(context, (AttributeSet)null);
    }

    public MainFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mRgbDensity = Color.argb(255, 255, 255, 255);
        this.mPaint = new Paint();
        // A zero-sized SurfaceView is added as the first child and kept GONE. As an unpinned GONE
        // child, it is skipped by both measuring and layout.
        SurfaceView streamView = new SurfaceView(this.getContext());
        streamView.setVisibility(View.GONE);
        this.addView(streamView, new LayoutParams(0, 0));
        // With MULTIPLY, the paint's colour scales every channel of what lies beneath it. White
        // leaves the content unchanged; darker colours darken it.
        this.mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        // A ViewGroup that is set not to draw can have draw skipped, and the tint would be skipped
        // with it.
        this.setWillNotDraw(false);
        this.setDrawingCacheEnabled(false);
    }

    /**
     * The target's bounds in this view's coordinates are converted to screen coordinates, then
     * right and bottom are turned into distances from the screen's right and bottom edges.
     * Example: on a 1080 px wide screen, a target whose screen right is 1000 stores a right margin
     * of 80. Pinning the same view again replaces its entry.
     */
    public void pinView(View target, boolean pin) {
        if(pin) {
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            MainFrameView.PinInfo pinInfo = new MainFrameView.PinInfo();
            pinInfo.mMarginToScreen.set(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
            UiUtils.transformRectToScreen(pinInfo.mMarginToScreen, this);
            pinInfo.mMarginToScreen.right = dm.widthPixels - pinInfo.mMarginToScreen.right;
            pinInfo.mMarginToScreen.bottom = dm.heightPixels - pinInfo.mMarginToScreen.bottom;
            this.mPinMap.put(target, pinInfo);
        } else if(this.mPinMap.remove(target) != null) {
            target.requestLayout();
        }

    }

    /**
     * Each component is a fraction scaled to 0-255 and rounded, and alpha is always 255. Example:
     * (1, 0.5, 0.5) gives RGB 255, 128, 128, which roughly halves green and blue. Passing (1, 1,
     * 1) turns the tint off.
     */
    public void setRgbDensity(float r, float g, float b) {
        this.mRgbDensity = Color.argb(255, Math.round(r * 255.0F), Math.round(g * 255.0F), Math.round(b * 255.0F));
        this.invalidate();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        if(this.mRgbDensity != Color.argb(255, 255, 255, 255)) {
            this.mPaint.setColor(this.mRgbDensity);
            canvas.drawRect(0.0F, 0.0F, (float)this.getWidth(), (float)this.getHeight(), this.mPaint);
        }

    }

    /**
     * The measured size is the largest child width and the largest child height, each passed
     * through resolveSize against the incoming spec.
     */
    protected void onMeasure(int independentLeft, int independentTop) {
        int maxWidth = 0;
        int maxHeight = 0;

        for(int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            MainFrameView.PinInfo pinInfo = this.mPinMap.get(child);
            // Pinned children are measured even when GONE, and their size counts toward this
            // view's size.
            if(pinInfo != null) {
                DisplayMetrics scaleRect = this.getResources().getDisplayMetrics();
                Rect dependsOnRect = UiUtils.tempRects.acquire();
                // Rebuilds the pinned rectangle from the stored margins and the current display
                // size, and measures the child to exactly that rectangle's width and height. After
                // the display size changes, the child keeps the same distances to every screen
                // edge.
                dependsOnRect.set(pinInfo.mMarginToScreen.left, pinInfo.mMarginToScreen.top, scaleRect.widthPixels - pinInfo.mMarginToScreen.right, scaleRect.heightPixels - pinInfo.mMarginToScreen.bottom);
                UiUtils.transformRectFromScreen(dependsOnRect, this);
                child.measure(MeasureSpec.makeMeasureSpec(dependsOnRect.width(), 1073741824), MeasureSpec.makeMeasureSpec(dependsOnRect.height(), 1073741824));
                // Every rectangle taken from the shared pool is given back once it has been used.
                UiUtils.tempRects.release(dependsOnRect);
            } else {
                if(child.getVisibility() == View.GONE) {
                    continue;
                }

                child.measure(independentLeft, independentTop);
            }

            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }

        this.setMeasuredDimension(this.resolveSize(maxWidth, independentLeft), this.resolveSize(maxHeight, independentTop));
    }

    /**
     * Pinned children get the same rectangle as in onMeasure. Other visible children sit at this
     * view's top-left corner at their measured size, and unpinned GONE children are not laid out.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for(int i = 0; i < this.getChildCount(); ++i) {
            View child = this.getChildAt(i);
            MainFrameView.PinInfo rect = this.mPinMap.get(child);
            if(rect != null) {
                DisplayMetrics scaledRect = this.getResources().getDisplayMetrics();
                Rect dependsOnRect = UiUtils.tempRects.acquire();
                dependsOnRect.set(rect.mMarginToScreen.left, rect.mMarginToScreen.top, scaledRect.widthPixels - rect.mMarginToScreen.right, scaledRect.heightPixels - rect.mMarginToScreen.bottom);
                UiUtils.transformRectFromScreen(dependsOnRect, this);
                child.layout(dependsOnRect.left, dependsOnRect.top, dependsOnRect.right, dependsOnRect.bottom);
                UiUtils.tempRects.release(dependsOnRect);
            } else if(child.getVisibility() != View.GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }

    }

    private static class PinInfo {
        // left/top are screen offsets, right/bottom are distances from the screen's right/bottom edges
        final Rect mMarginToScreen;

        private PinInfo() {
            this.mMarginToScreen = new Rect();
        }
    }
}
