/*
 * Clips an image view to a rounded rectangle whose corner radius comes from the styled radius
 * attribute, defaulting to 0. onSizeChanged records the view size as the clip rectangle. Each
 * onDraw rebuilds the path from it, turns on anti-aliasing and bitmap filtering, clips the canvas
 * and then lets the image view draw inside the clip.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.evlerio.store.R;

public class RoundImageView extends AppCompatImageView {

    private RectF mRectF;
    /**
     * The same radius is used for all eight x and y values, so every corner is rounded alike.
     */
    private float[] rids = new float[8];
    private int mRadius;
    private Path mPath;
    private PaintFlagsDrawFilter pfd;

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        mRadius = typedArray.getDimensionPixelSize(R.styleable.RoundImageView_radius, 0);
        typedArray.recycle();
        for (int i = 0; i < rids.length; i++) {
            rids[i] = mRadius;
        }
        mPath = new Path();
        // Adds anti-aliasing and bitmap filtering to every paint drawn on the canvas and clears no
        // flags.
        pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // Depends on onSizeChanged having set mRectF before the first draw.
        mPath.addRoundRect(mRectF, rids, Path.Direction.CW);
        canvas.setDrawFilter(pfd);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle starts at 0,0 in view coordinates and padding is not subtracted, so the
        // clip spans the whole view.
        mRectF = new RectF(0, 0, w, h);

    }
}
