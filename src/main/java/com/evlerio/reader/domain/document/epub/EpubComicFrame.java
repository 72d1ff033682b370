/*
 * Represents one comic frame of a kernel book. The constructor looks up, once, the frame's
 * chapter, its source image path and its bounding rectangle on that image. Width and height give
 * the pixel size of that region; for example, bounds (10,20)-(310,420) give 300 by 400. Rendering
 * draws only that region of the image into a new bitmap of the size asked for.
 */
package com.evlerio.reader.domain.document.epub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.epublib.DkeComicsFrame;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.document.ComicFrame;

public class EpubComicFrame extends ComicFrame {
    private final DkeBook mDkeBook;
    private final int mFrameIndex;
    private final long mChapterIndex;
    private final String mSrcImagePath;
    private final Rect mSrcBounds;

    protected EpubComicFrame(final DkeBook dkeBook, final int frameIndex) {
        mDkeBook = dkeBook;
        mFrameIndex = frameIndex;

        // The chapter is resolved now so that getFrameAnchor can point at paragraph 0, atom 0 of
        // that chapter without asking the kernel again.
        mChapterIndex = mDkeBook.getChapterIndexOfFrame(mFrameIndex);
        final DkeComicsFrame comicsFrame = mDkeBook.getComicsFrame(mFrameIndex);
        mSrcImagePath = comicsFrame.getComicsImagePath();
        mSrcBounds = comicsFrame.getFrameBoundaryOnImage().toRect();
    }

    @Override
    public EpubCharAnchor getFrameAnchor() {
        return new EpubCharAnchor(mChapterIndex, 0, 0);
    }

    @Override
    public int getWidth() {
        return mSrcBounds.width();
    }

    @Override
    public int getHeight() {
        return mSrcBounds.height();
    }

    @Override
    public Bitmap renderFrameBitmap(final int width, final int height) {
        // RGB_565 has no alpha channel, so the bitmap is first filled with white to give a defined
        // background wherever the rendered image leaves pixels untouched.
        final Bitmap bitmap = BitmapUtils.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.WHITE);

        final DkFlowRenderOption option = new DkFlowRenderOption();
        option.mBitmap = bitmap;

        final DkBox srcRect = new DkBox(mSrcBounds.left, mSrcBounds.top, mSrcBounds.right,
                mSrcBounds.bottom);
        // The destination box covers the whole bitmap, so the source region is mapped onto all
        // width by height pixels.
        final DkBox dstRect = new DkBox(0.0f, 0.0f, width, height);
        mDkeBook.renderImage(mSrcImagePath, option, srcRect, dstRect, 0, 0);
        return bitmap;
    }
}
