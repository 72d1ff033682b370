/*
 * A page transformer that stacks the pages to the right of the current one behind it as a
 * shrinking deck. Pages at position 0 or left are reset to full size, opacity and clickability.
 * Pages to the right are scaled down by SCALE_OFFSET pixels per unit of position and translated to
 * cancel ViewPager's own sliding offset, so they sit just behind the front card. Only front pages
 * stay clickable.
 */
package com.evlerio.reader.ui.surfing.newbie;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.DkApp;
import com.evlerio.readercore.R;

public class OverlayTransformer implements ViewPager.PageTransformer {
    private static final float DEFAULT_ALPHA = 0.2f;
    /**
     * Both offsets are converted from dp to pixels once, when the class loads.
     */
    private static final float SCALE_OFFSET = UiUtils.dip2px(DkApp.get(), 20f);
    private static final float TRANS_OFFSET = UiUtils.dip2px(DkApp.get(), 24f);
    private int mOverlayCount;

    public OverlayTransformer(int overlayCount) {
        this.mOverlayCount = overlayCount;
    }

    public OverlayTransformer(int overlayCount, float screenWidth, float screenHeight) {
        this.mOverlayCount = overlayCount;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        float itemPosition = position;
        // The current page and any page sliding out to the left keep full size and opacity with no
        // added shift, along with its inner item layout.
        if (itemPosition <= 0) {
            page.setTranslationX(0);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setAlpha(1f);
            final View itemsLayout = page.findViewById(R.id.surfing__newbie_books_viewpager__item_layout);
            if (itemsLayout != null) {
                itemsLayout.setAlpha(1f);
            }
            page.setClickable(true);
        }else {
            centerPageTrans(page, itemPosition);
            // Cards behind the front one are not clickable.
            page.setClickable(false);
        }
    }

    private void centerPageTrans(View page, float itemPosition) {
        //缩放
        float scale = (page.getWidth() - SCALE_OFFSET * itemPosition) / page.getWidth();
        final View itemsLayout = page.findViewById(R.id.surfing__newbie_books_viewpager__item_layout);
        page.setScaleX(scale);
        page.setScaleY(scale);

        //平移
        float transX = 0;
        if (itemPosition <= 1) {
            // -width * position cancels the pager's normal offset, and TRANS_OFFSET * position
            // shifts the card right, growing to one full TRANS_OFFSET as the card reaches position
            // 1.
            transX = -page.getWidth() * itemPosition + TRANS_OFFSET * itemPosition;
            if (itemsLayout != null) {
                // Fades linearly: position 0.5 gives 0.9 and position 1 gives 0.8, for both the
                // page and its inner item layout.
                float alpha = 1.0f - 0.2f * itemPosition;
                page.setAlpha(alpha);
                itemsLayout.setAlpha(alpha);
            }
        } else {
            // From position 1 onward the shift is capped at one TRANS_OFFSET, so deeper cards line
            // up under the second.
            transX = -page.getWidth() * itemPosition + TRANS_OFFSET;
            if (itemsLayout != null) {
                // Fades twice as fast as before, with position 2 giving 1 - 0.2 * 2 * 2 = 0.2,
                // while the inner item layout is made fully transparent.
                float alpha = 1.0f - DEFAULT_ALPHA * itemPosition * 2;
                page.setAlpha(alpha);
                itemsLayout.setAlpha(0);
            }
        }
        page.setTranslationX(transX);
    }
}
