package com.norlatix.common.data;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits the number of valid characters (separators of the formatter do not count).
 */
public class MaxLengthFilter implements InputFilter {
    private final int mMaxLength;
    private final Formatter mFormatter;

    public MaxLengthFilter(int maxLength, Formatter formatter) {
        mMaxLength = maxLength;
        mFormatter = formatter;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String kept = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
        int used = mFormatter != null ? mFormatter.getValidCharNum(kept) : kept.length();
        int room = mMaxLength - used;
        if (room <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean valid = mFormatter == null || mFormatter.isValidCharacter(c);
            if (valid) {
                if (count >= room) {
                    break;
                }
                count++;
            }
            sb.append(c);
        }
        return sb.length() == end - start ? null : sb.toString();
    }
}
