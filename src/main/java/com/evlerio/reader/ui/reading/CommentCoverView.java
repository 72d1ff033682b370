/*
 * An ImageView that sizes a book cover for a grid. If the parent gives a width, that width is
 * used; if the width is unspecified, a 60dp width is used, raised to at least the shadow
 * drawable's intrinsic width and capped at the four-column maximum from getBiggestWidth. The
 * height is that width times 1.5666667, at least the shadow's intrinsic width, and both are passed
 * to the superclass as exact sizes.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class CommentCoverView extends ImageView {

    private static final float COVER_SCALE = 1.5666667F;//高宽比

    private static final float COLUMN_GAP_RATE = 52 / 720f;//两列之间的间隔和手机宽度的比例
    private static final float COLUMN_MIN_GAP_RATE = 30 / 720f;//两列间的最小间隔和手机宽度的比例
    private static final int COLUMN_NUM = 4;//最多四列

    // 封面两侧的padding值(dp)
    private static final int PADDING = 15;

    public CommentCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            //如果测量模式未指定，按照自适应的方式来设置封面的宽度
            int suitableWidth = getSuitableWidth();
            //suitableWidth是最合适的封面宽度
            //封面的宽度不应该超过4列时的最大宽度
            width = Math.min(getBiggestWidth(), Math.max(suitableWidth, getResources().getDrawable(R.drawable.general__shared__book_grid_shadow).getIntrinsicWidth()));
        }
        // For example, a width of 200 px gives round(313.33) = 313 px.
        int height = Math.round(width * COVER_SCALE);

        int minHeight = getResources().getDrawable(R.drawable.general__shared__book_grid_shadow).getIntrinsicWidth();
        height = Math.max(height, minHeight);
        // The first super.onMeasure call only satisfies the framework; this second call sets the
        // final exact size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * 每个封面的宽度为60dp。
     *
     * @return 每个封面的合适宽度
     */
    private int getSuitableWidth() {
        return UiUtils.dip2px(getContext(), 60);
    }

    /**
     * On a 720 px screen where 15dp is 30 px and 60dp is 120 px: 720 − 720 × 3 × 30/720 = 630,
     * minus 60 = 570, divided by 4 = 142.5, rounded to 143, and max(120, 143) = 143.
     */
    public int getBiggestWidth() {
        int screenWidth = ReaderUi.getScreenWidth(getContext());//获取手机屏幕宽度

        //按照4列、最小列间隔计算封面宽度
        int coverWidth = Math.round((screenWidth - screenWidth * (COLUMN_NUM - 1) * COLUMN_MIN_GAP_RATE
                - UiUtils.dip2px(getContext(), PADDING) * 2) / (float) COLUMN_NUM);

        return Math.max(UiUtils.dip2px(getContext(), 60), coverWidth);
    }
}
