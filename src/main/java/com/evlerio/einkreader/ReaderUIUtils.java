/*
 * Builds spannable text for reader UI helpers on top of CommonUi.
 */
package com.evlerio.einkreader;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.evlerio.reader.common.ui.CommonUi;

public class ReaderUIUtils extends CommonUi{

    public static Spannable spanText(String text, int dp) {
        SpannableString spanString = new SpannableString(text);
        // The true flag makes the size count in dp rather than pixels; INCLUSIVE_INCLUSIVE extends
        // it to text later inserted at either end.
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(dp, true);
        spanString.setSpan(span, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spanString;
    }
}
