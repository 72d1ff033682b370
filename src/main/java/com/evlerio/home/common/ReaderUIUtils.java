/*
 * Extends CommonUi with a helper that wraps a string in a Spannable sized in density-independent
 * pixels.
 */
package com.evlerio.home.common;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.evlerio.reader.common.ui.CommonUi;

public class ReaderUIUtils extends CommonUi {
    public static Spannable spanText(String data, int textSizeDiPx) {
        SpannableString result = new SpannableString(data);
        // With dip set to true, the size is read as dp. The inclusive flags extend the size to
        // text inserted at either edge.
        result.setSpan(new AbsoluteSizeSpan(textSizeDiPx, true), 0, data.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        return result;
    }
}
