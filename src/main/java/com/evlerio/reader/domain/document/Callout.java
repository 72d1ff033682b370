/*
 * Value holder for a callout. The target point, caption position, scale, caption width and caption
 * maximum height are fixed at construction. The title and caption rich-text blocks are set later
 * and stay null until then. Getters return the stored PointF objects themselves, so changing a
 * returned point changes this callout.
 */
package com.evlerio.reader.domain.document;

import android.graphics.PointF;

public class Callout {
    private final float mScale;
    private final PointF mTargetPos;
    private final float mCaptionWidth;
    private final float mCaptionMaxHeight;
    private final PointF mCaptionPos;

    /**
     * Both blocks are mutable and stay null until setTitleBlock or setCaptionBlock is called.
     */
    private RichTextBlock mTitleBlock;
    private RichTextBlock mCaptionBlock;

    public Callout(PointF targetPos, PointF captionPos, float scale, float captionWidth,
                   float captionMaxHeight) {
        mScale = scale;
        mTargetPos = targetPos;

        mCaptionPos = captionPos;
        mCaptionWidth = captionWidth;
        mCaptionMaxHeight = captionMaxHeight;
    }

    public float getScale() {
        return mScale;
    }

    public PointF getTargetPos() {
        return mTargetPos;
    }

    public float getCaptionWidth() {
        return mCaptionWidth;
    }

    public float getCaptionMaxHeight() {
        return mCaptionMaxHeight;
    }

    public PointF getCaptionPos() {
        return mCaptionPos;
    }

    public RichTextBlock getTitleBlock() {
        return mTitleBlock;
    }

    public RichTextBlock getCaptionBlock() {
        return mCaptionBlock;
    }

    public void setTitleBlock(RichTextBlock tb) {
        mTitleBlock = tb;
    }

    public void setCaptionBlock(RichTextBlock cb) {
        mCaptionBlock = cb;
    }
}
