/*
 * Draws the gallery's background and, when there are two or more pictures, a centred row of dots
 * along the bottom edge, with the showing picture's dot highlighted. It keeps no picture state of
 * its own: a change callback only invalidates, and onDraw reads the count and showing index from
 * the Gallery.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class GalleryNavigationView extends FrameLayout implements GalleryShowingPicListener {

    private final Gallery mGallery;
    private final int mIndicatorSpacing;
    private final Drawable mIndicatorDrawableNormal;
    private final Drawable mIndicatorDrawableSelected;

    public GalleryNavigationView(Context context, Gallery gallery) {
        super(context);

        mGallery = gallery;

        // FrameLayout skips onDraw by default; this makes it run.
        setWillNotDraw(false);

        mIndicatorDrawableNormal = getResources().getDrawable(
                R.drawable.general__shared__jindu_02);

        mIndicatorDrawableSelected = getResources().getDrawable(
                R.drawable.general__shared__jindu_01);

        mIndicatorSpacing = ReaderUi.dip2px(getContext(), 2);
    }

    @Override
    public void onGalleryShowingPicChanged(int showingPicturePosition, int total) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mGallery.getBackgroundDrawable().setBounds(0, 0, getWidth(), getHeight());
        mGallery.getBackgroundDrawable().draw(canvas);
        drawIndicators(canvas);
    }

    private void drawIndicators(Canvas canvas) {
        // With zero or one picture there are no dots.
        if (mGallery.getPictureCount() < 2) {
            return;
        }

        final int width = mIndicatorDrawableNormal.getIntrinsicWidth();
        final int height = mIndicatorDrawableNormal.getIntrinsicHeight();
        // All dots use the normal drawable's intrinsic size. Example: 5 pictures 12 wide with
        // spacing 6 give 84, so in a view 300 wide the row starts at 108, flush with the bottom
        // edge.
        final int desiredWidth = mGallery.getPictureCount() * width + mIndicatorSpacing
                * (mGallery.getPictureCount() - 1);
        final int desiredHeight = getHeight() - height;
        final int desiredLeft = (getWidth() - desiredWidth) / 2;
        for (int i = 0, left = desiredLeft, top = desiredHeight; i < mGallery.getPictureCount(); ++i) {
            // If the showing index matches no position, no dot is highlighted.
            final Drawable drawable = i == mGallery.getShowingPictureIndex()
                    ? mIndicatorDrawableSelected
                            : mIndicatorDrawableNormal;
            drawable.setBounds(left, top, left + width, top + height);
            drawable.draw(canvas);
            left += mIndicatorSpacing + width;
        }
    }
}
