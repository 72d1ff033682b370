/*
 * Mutable set of drawing options for rendering document pages: drawables, colours, a status-bar
 * height, a loading text and flags. The copy constructor and copy() copy every field by
 * assignment, so the two drawables and the loading text are shared references between the copies,
 * while the ints and booleans are independent.
 */
package com.evlerio.reader.domain.document;

import android.graphics.drawable.Drawable;

public class DocRenderParams {
    public Drawable mBackgroundDrawable = null;
    public Drawable mImageShadowDrawable = null;

    public int mTextColor = 0;
    /**
     * Unlike the other colours, this one starts as opaque white in Android ARGB form rather than
     * 0.
     */
    public int mNightColor = 0xFFFFFFFF;
    public int mStatusColor = 0;
    public int mStatusHeight = 0;
    public int mActiveTextColor = 0;
    public String mLoadingText = null;

    public boolean mOptimizeForNight = false;
    public boolean mOptimizeForDarkBackground = false;
    public boolean mChsToChtChars = false;
    public boolean mShowBookName = false;
    public boolean mShowChapterName = false;
    public boolean mCollapseHiddenStatus = true;
    public boolean mWillNotDraw = false;
    public boolean mTransparent = false;

    public DocRenderParams() {
    }

    /**
     * Field-by-field copy; any field added to the class must also be copied here, or copies will
     * silently keep its default.
     */
    public DocRenderParams(DocRenderParams params) {
        mBackgroundDrawable = params.mBackgroundDrawable;
        mImageShadowDrawable = params.mImageShadowDrawable;

        mTextColor = params.mTextColor;
        mNightColor = params.mNightColor;
        mStatusColor = params.mStatusColor;
        mStatusHeight = params.mStatusHeight;
        mActiveTextColor = params.mActiveTextColor;
        mLoadingText = params.mLoadingText;

        mOptimizeForNight = params.mOptimizeForNight;
        mOptimizeForDarkBackground = params.mOptimizeForDarkBackground;
        mChsToChtChars = params.mChsToChtChars;
        mShowBookName = params.mShowBookName;
        mShowChapterName = params.mShowChapterName;
        mCollapseHiddenStatus = params.mCollapseHiddenStatus;
        mWillNotDraw = params.mWillNotDraw;
        mTransparent = params.mTransparent;
    }

    /**
     * Document copies the current params through this before setting mWillNotDraw, so the
     * document's own params stay unchanged.
     */
    public DocRenderParams copy() {
        return new DocRenderParams(this);
    }
}
