package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.evlerio.reader.domain.document.RichTextBlock;

/**
 * Shows a block of rich text (a note, a caption) laid out for the view's width.
 */
public class RichLabelView extends View {
    private final RichTextBlock mTextBlock;
    private int mMaxWidth = Integer.MAX_VALUE;
    private Bitmap mBitmap = null;

    public RichLabelView(Context context, RichTextBlock textBlock) {
        super(context);
        mTextBlock = textBlock;
    }

    public RichTextBlock getTextBlock() {
        return mTextBlock;
    }

    public void setTextSize(int textSize) {
        mTextBlock.setTextSize(textSize);
        dropBitmap();
        requestLayout();
    }

    public void setTextColor(int color) {
        mTextBlock.setTextColor(color);
        dropBitmap();
        invalidate();
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    private void dropBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int hp = getPaddingLeft() + getPaddingRight();
        int vp = getPaddingTop() + getPaddingBottom();
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? mMaxWidth : Math.min(mMaxWidth, MeasureSpec.getSize(widthMeasureSpec));
        mTextBlock.setMaxWidth(Math.max(1, available - hp));
        int width = mTextBlock.getMeasuredWidth() + hp;
        int height = mTextBlock.getMeasuredHeight() + vp;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dropBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = Math.max(1, mTextBlock.getMeasuredWidth());
        int h = Math.max(1, mTextBlock.getMeasuredHeight());
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            dropBitmap();
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mTextBlock.render(mBitmap, new Rect(0, 0, w, h));
        }
        canvas.drawBitmap(mBitmap, getPaddingLeft(), getPaddingTop(), null);
    }
}
