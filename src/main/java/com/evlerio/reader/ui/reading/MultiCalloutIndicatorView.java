/*
 * Shows a horizontal bar: a previous button, a centred row holding an "all" button followed by one
 * numbered button per callout, and a next button. Clicks go to the presenter as previous, next,
 * -1, or the button number minus one. As a MultiCalloutView.Listener it marks the button for the
 * shown callout as selected. In the row, child 0 is "all" and child i stands for callout i-1; the
 * selection and styling loops rely on that offset. setShowInFullScreen switches between two visual
 * styles.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

/** 显示多热区编号的ViewGroup. */
public class MultiCalloutIndicatorView extends LinearLayout implements MultiCalloutView.Listener {
    /**
     * Receives every button click.
     */
    private final MultiCalloutPresenter mPresenter;

    private final IndicatorView mShowPrevBtn;
    private final IndicatorView mShowNextBtn;
    private final IndicatorView mShowAllBtn;
    /**
     * The "all" button sits at child 0, followed by the numbered buttons in order.
     */
    private final LinearLayout mIndicatorLayout;

    public MultiCalloutIndicatorView(Context context, int calloutCount,
                                     MultiCalloutPresenter presenter) {
        super(context);

        mPresenter = presenter;

        mShowPrevBtn = new IndicatorView(context);
        mShowNextBtn = new IndicatorView(context);
        mShowAllBtn = new IndicatorView(context);

        mShowPrevBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.showPrevCallout();
            }
        });
        mShowNextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.showNextCallout();
            }
        });
        mShowAllBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 asks for the whole picture.
                mPresenter.showCallout(-1);
            }
        });

        mIndicatorLayout = new LinearLayout(getContext());
        mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Each button in the row gets a 10 dp margin on the left and right.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(UiUtils.dip2px(context, 10), 0, UiUtils.dip2px(context, 10), 0);
        LinearLayout.LayoutParams allParam = lp;
        mIndicatorLayout.addView(mShowAllBtn, allParam);

        // Labels start at 1 while presenter indices start at 0, so the button labelled 3 calls
        // showCallout(2); with zero callouts the row holds only "all".
        for (int i = 1; i <= calloutCount; i++) {
            final IndicatorView view = new IndicatorView(context);
            view.setText(String.valueOf(i));

            LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            lp2.setMargins(UiUtils.dip2px(context, 10), 0, UiUtils.dip2px(context, 10), 0);
            mIndicatorLayout.addView(view, lp2);

            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.showCallout(index - 1);
                }
            });
        }

        addView(mShowPrevBtn, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));
        // The row is wrapped in a weighted FrameLayout, so the middle takes all the width the two
        // arrows leave and the row is centred inside it.
        FrameLayout placeHolder = new FrameLayout(context);
        placeHolder.addView(mIndicatorLayout, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL));
        addView(placeHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(mShowNextBtn, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT));

        // Starts in the embedded style with the "all" button selected.
        setShowInFullScreen(false);
        onShowingCalloutChanged(-1);
    }

    /**
     * true picks the "_1" drawables, white labels and a padded background; false picks the plain
     * drawables, black labels and a transparent background.
     */
    public void setShowInFullScreen(boolean showFullNotSplit) {
        if (showFullNotSplit) {
            mShowPrevBtn.setImageResource(R.drawable.reading__callout_indicator_view__left_1);
            mShowNextBtn.setImageResource(R.drawable.reading__callout_indicator_view__right_1);
            mShowAllBtn.setImageResource(R.drawable.reading__callout_indicator_view__all_1);
            mShowAllBtn.setAdjustViewBounds(false);

            // Starts at 1 to skip the "all" button, which has no label.
            for (int i = 1; i < mIndicatorLayout.getChildCount(); i++) {
                IndicatorView iv = (IndicatorView) mIndicatorLayout.getChildAt(i);
                iv.setTextColor(Color.WHITE);
                iv.setAdjustViewBounds(false);
                iv.setImageResource(R.drawable.reading__callout_indicator_view__item_bg_1);
            }

            // Padding is 10 dp on the sides and 3 dp top and bottom.
            setPadding(UiUtils.dip2px(getContext(), 10), UiUtils.dip2px(getContext(), 3),
                    UiUtils.dip2px(getContext(), 10), UiUtils.dip2px(getContext(), 3));
            setBackgroundResource(R.drawable.reading__callout_indicator_view__bg);
        } else {
            mShowPrevBtn.setImageResource(R.drawable.reading__callout_indicator_view__left);
            mShowNextBtn.setImageResource(R.drawable.reading__callout_indicator_view__right);
            mShowAllBtn.setImageResource(R.drawable.reading__callout_indicator_view__all);

            for (int i = 1; i < mIndicatorLayout.getChildCount(); i++) {
                IndicatorView iv = (IndicatorView) mIndicatorLayout.getChildAt(i);
                iv.setTextColor(Color.BLACK);
                iv.setImageResource(R.drawable.reading__callout_indicator_view__item_bg);
            }

            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // No left padding in this style, 10 dp on the right and 1 dp top and bottom.
            setPadding(0, UiUtils.dip2px(getContext(), 1), UiUtils.dip2px(getContext(), 10),
                    UiUtils.dip2px(getContext(), 1));
        }
    }

    @Override
    public void onShowingCalloutChanged(int index) {
        for (int i = 0; i < mIndicatorLayout.getChildCount(); i++) {
            // index+1 maps a callout to its button: -1 selects child 0 ("all"), and 2 selects
            // child 3, labelled "3".
            mIndicatorLayout.getChildAt(i).setSelected(index + 1 == i);
        }
    }

    /**
     * A frame holding an image and a label, each created and added on first use; the frame draws
     * them in creation order, and numbered buttons create their label before any image.
     */
    private class IndicatorView extends FrameLayout {
        private DkLabelView mLabelView;
        private ImageView mImageView;

        public IndicatorView(Context context) {
            super(context);
        }

        public void setText(String text) {
            getTextView().setText(text);
        }

        public void setTextColor(int color) {
            getTextView().setTextColor(color);
        }

        public void setImageResource(int resId) {
            getImageView().setImageResource(resId);
        }

        public void setAdjustViewBounds(boolean adjustViewBounds) {
            getImageView().setAdjustViewBounds(adjustViewBounds);
        }

        private ImageView getImageView() {
            if (mImageView == null) {
                mImageView = new ImageView(getContext());
                mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // mImageView is already set here, so this call returns at once and only applies
                // the setting.
                getImageView().setAdjustViewBounds(true);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                addView(mImageView, lp);
            }
            return mImageView;
        }

        private DkLabelView getTextView() {
            if (mLabelView == null) {
                mLabelView = new DkLabelView(getContext());
                // The text size comes from a dimension resource and is applied in raw pixels.
                mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.general_font__shared__e));
                mLabelView.setTextColor(Color.BLACK);
                mLabelView.setGravity(Gravity.CENTER);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                addView(mLabelView, lp);
            }
            return mLabelView;
        }
    }
}
