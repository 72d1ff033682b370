/*
 * Base for formatters that clean, reformat and mask text in an Editable, with subclasses deciding
 * which characters are valid or separators and what format and cover do. Each String overload
 * copies the text into a SpannableStringBuilder, runs the Editable version and returns the result.
 * addMask and addLimitMask overwrite a range with the same number of asterisks. The bound watcher
 * reruns format after each edit until a separator is typed or deleted, then pauses until the field
 * is emptied.
 */
package com.norlatix.common.data;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 此类用于处理数据的不同显示方式。如从服务器返回的银行卡卡号没有格式，这里可以将卡号每四位加一个空格。
 */
public abstract class Formatter {

    public void clean(Editable editable) {
        // The index advances only when a character is kept, because a delete shifts the next
        // character into the same slot.
        for (int startIndex = 0; startIndex < editable.length();) {
            if (!isValidCharacter(editable.charAt(startIndex))) {
                editable.delete(startIndex, startIndex + 1);
            } else {
                ++startIndex;
            }
        }
    }

    public String clean(String text) {
        Editable editable = new SpannableStringBuilder(text);
        clean(editable);
        return editable.toString();
    }

    public int getValidCharNum(String text) {
        return getValidCharNum(new SpannableStringBuilder(text));
    }

    public int getValidCharNum(Editable editable) {
        int count = 0;
        for (int i = 0; i < editable.length(); i++) {
            if (isValidCharacter(editable.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    public abstract void format(Editable editable);

    public String format(String text) {
        Editable editable = new SpannableStringBuilder(text);
        format(editable);
        return editable.toString();
    }

    protected void addMask(Editable editable, int start, int end) {
        // A negative start, or a start past end, leaves the text unchanged. end is clamped to the
        // length, so on an 8-char text, start 2 and end 11 mask positions 2 to 7.
        if (start < 0 || start > end) {
            return;
        }
        end = Math.min(end, editable.length());

        StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            builder.append("*");
        }
        // The replacement holds as many stars as the range holds chars, so the text length and
        // later positions stay the same.
        editable.replace(start, end, builder, 0, end - start);
    }

    /**
     * 最多添加maxNum个掩码，多的不添加
     *
     * @param editable 编辑字符
     * @param start    起始位置
     * @param end      末尾位置
     * @param maxNum   最多添加的掩码个数
     */
    protected void addLimitMask(Editable editable, int start, int end, int maxNum) {
        // Example: start 3, end 10 and maxNum 4 give newEnd 7, so four chars are masked.
        int newEnd = Math.min(start + maxNum, end);
        addMask(editable, start, newEnd);
    }

    public abstract boolean isValid(String text);

    public abstract boolean isValidCharacter(char c);

    public abstract boolean isSeparator(char c);

    public abstract void cover(Editable editable);

    public String cover(String text) {
        Editable editable = new SpannableStringBuilder(text);
        cover(editable);
        return editable.toString();
    }

    public void bindFormattingTextWatcher(EditText editText) {
        editText.addTextChangedListener(new FormattingTextWatcher());
    }

    /**
     * 用于格式化EditText中的字符
     */
    class FormattingTextWatcher implements TextWatcher {
        /**
         * Set when an edit adds or removes a separator, and cleared only in afterTextChanged once
         * the text is empty.
         */
        private boolean mStopFormatting;
        private boolean mSelfChange = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // Here count is the number of old chars about to be replaced, so this catches a
            // separator being deleted.
            if (count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mSelfChange || mStopFormatting) {
                return;
            }
            // Here count is the number of new chars, so this catches a separator being typed or
            // pasted.
            if (count > 0 && hasSeparator(s, start, count)) {
                stopFormatting();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checked before anything else, so no formatting runs while paused.
            if (mStopFormatting) {
                // 文本清空后恢复格式化
                mStopFormatting = (s.length() != 0);
                return;
            }

            if (mSelfChange) {
                return;
            }

            // The flag stays raised while format edits s, so the watcher callbacks those edits
            // trigger are ignored instead of formatting again.
            mSelfChange = true;
            format(s);
            mSelfChange = false;
        }

        private boolean hasSeparator(CharSequence s, int start, int count) {
            for (int i = start; i < start + count; i++) {
                char c = s.charAt(i);
                if (isSeparator(c)) {
                    return true;
                }
            }
            return false;
        }

        private void stopFormatting() {
            mStopFormatting = true;
        }
    }
}
