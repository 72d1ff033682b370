/*
 * A horizontal row of star ImageViews, configured from XML attributes, that paints each star as
 * filled, empty or half according to a rating. The constructor reads the attributes, creates the
 * stars and applies the initial rating through setStar. The drawable and size setters only store
 * values: drawables take effect on the next setStar, and the size affects only stars created
 * afterwards, which happens only in the constructor.
 */
package com.evlerio.reader.ui.surfing.newbie;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evlerio.readercore.R;

public class CustomRatingBar extends LinearLayout {

    private float mStarImageSize;
    private float mStarPadding;
    private Drawable mStarEmptyDrawable;
    private Drawable mStarFillDrawable;
    private Drawable mStarHalfDrawable;
    private OnRatingChangeListener mOnRatingChangeListener;
    private int mStarCount;
    private float mStarStep;
    private StepSize mStepSize;
    private boolean mClickable;

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomRatingBar);

        // getDimension returns pixels, so the fallbacks are 20 px and 10 px, not dp.
        mStarImageSize = typedArray.getDimension(R.styleable.CustomRatingBar_starImageSize, 20f);
        mStarPadding = typedArray.getDimension(R.styleable.CustomRatingBar_starPadding, 10f);
        mStarStep = typedArray.getFloat(R.styleable.CustomRatingBar_starStep, 1.0f);
        // The attribute is an int, 0 for half and 1 for full; any other value falls back to full
        // through fromStep.
        mStepSize = StepSize.fromStep(typedArray.getInt(R.styleable.CustomRatingBar_stepSize,
                StepSize.full.mStep));
        mStarCount = typedArray.getInteger(R.styleable.CustomRatingBar_starCount, 5);
        mStarEmptyDrawable = typedArray.getDrawable(R.styleable.CustomRatingBar_starEmpty);
        mStarFillDrawable = typedArray.getDrawable(R.styleable.CustomRatingBar_starFill);
        mStarHalfDrawable = typedArray.getDrawable(R.styleable.CustomRatingBar_starHalf);
        mClickable = typedArray.getBoolean(R.styleable.CustomRatingBar_clickable, true);

        typedArray.recycle();

        // All stars must exist before setStar, which indexes children by position.
        for (int i = 0; i < mStarCount; i++) {
            ImageView imageView = getStarImageView();
            imageView.setImageDrawable(mStarEmptyDrawable);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            addView(imageView);
        }
        // The initial rating comes from the starStep attribute, 1.0 by default, so one star starts
        // filled.
        setStar(mStarStep);
    }

    public void setStarHalfDrawable(Drawable mStarHalfDrawable) {
        this.mStarHalfDrawable = mStarHalfDrawable;
    }

    public void setStarFillDrawable(Drawable mStarFillDrawable) {
        this.mStarFillDrawable = mStarFillDrawable;
    }

    public void setStarEmptyDrawable(Drawable mStarEmptyDrawable) {
        this.mStarEmptyDrawable = mStarEmptyDrawable;
    }

    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }

    public void setOnRatingChangeListener(OnRatingChangeListener onRatingChangeListener) {
        this.mOnRatingChangeListener = onRatingChangeListener;
    }

    public void setStarImageSize(float starImageSize) {
        this.mStarImageSize = starImageSize;
    }

    /**
     * 设置步长
     */
    public void setStepSize(StepSize stepSize) {
        this.mStepSize = stepSize;
    }

    private ImageView getStarImageView() {
        ImageView imageView = new ImageView(getContext());
        // Each star is a square of the rounded image size, and its right margin gives the gap
        // between stars.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(mStarImageSize), Math.round(mStarImageSize));
        layoutParams.setMargins(0, 0, Math.round(mStarPadding), 0);
        imageView.setLayoutParams(layoutParams);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageDrawable(mStarEmptyDrawable);
        imageView.setMinimumWidth(10);
        imageView.setMaxHeight(10);
        return imageView;
    }

    public void setStar(float star) {

        // The listener hears the raw value before any star is repainted.
        if (mOnRatingChangeListener != null) {
            mOnRatingChangeListener.onRatingChange(star);
        }
        mStarStep = star;

        // Truncation gives the filled count; for 3.5 it is 3, so children 0 to 2 are filled and 3
        // to 4 are set empty.
        int full = (int) star;

        for (int i = 0; i < full; i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(mStarFillDrawable);
        }

        for (int i = full; i < mStarCount; i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(mStarEmptyDrawable);
        }

        // True only for a fractional rating; for 3.5 child 3 is switched to the half drawable, and
        // for 3.0 nothing changes.
        if (Float.compare(full, star) < 0) {
            ((ImageView) getChildAt(full)).setImageDrawable(mStarHalfDrawable);
        }
    }

    public interface OnRatingChangeListener {
        void onRatingChange(float star1);
    }

    public enum StepSize {
        half(0),
        full(1);
        private int mStep;

        StepSize(int step) {
            mStep = step;
        }

        /**
         * Returns the constant whose step matches, and full when none does.
         */
        public static StepSize fromStep(int step) {
            for (StepSize ss : StepSize.values())
                if (ss.mStep == step) {
                    return ss;
                }
            return full;
        }
    }
}
