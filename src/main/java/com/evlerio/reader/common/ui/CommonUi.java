package com.evlerio.reader.common.ui;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.evlerio.core.ui.UiUtils;

/**
 * UI helpers shared by the reader apps; on top of the core {@link UiUtils}.
 */
public class CommonUi extends UiUtils {
    /** Whole text at the given size in dip. */
    public static Spannable sizedText(String text, int dip) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new AbsoluteSizeSpan(dip, true), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    /** Whole text in the given color. */
    public static Spannable coloredText(String text, int color) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return s;
    }

    public static int px2dip(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
