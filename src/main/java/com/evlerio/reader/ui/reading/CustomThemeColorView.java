package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

/**
 * Swatch with a centered edit label on top. The color argument goes to the base view; textColor is
 * used only for the label text.
 */
class CustomThemeColorView extends ThemeColorView {
    private final DkLabelView mTextView = new DkLabelView(getContext());

    public CustomThemeColorView(Context context, int color, int textColor) {
        super(context, color);
        addView(this.mTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        this.mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_font__shared__e));
        this.mTextView.setIncludeFontPadding(false);
        this.mTextView.setTextColor(textColor);
        this.mTextView.setText(getResources().getString(R.string.reading__custom_theme_color_view__edit));
        this.mTextView.setGravity(Gravity.CENTER);
    }
}
