/*
 * Formats, checks and masks phone numbers made only of digits. format cleans the text, then
 * inserts spaces to give 3-4-4 groups. isValid accepts exactly eleven digits starting with 1.
 * cover passes positions 3 and 9 to the base masking.
 */
package com.norlatix.common.data;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

public class PhoneFormatter extends Formatter {
    private static final char SEPARATOR = ' ';

    private static final int MOBILE_PHONE_START_MASK_INDEX = 3;
    private static final int MOBILE_PHONE_END_MASK_INDEX = 9;

    private static final int[] PHONE_SEP = { 3, 7 };

    @Override
    public boolean isValidCharacter(char character) {
        return Character.isDigit(character);
    }

    @Override
    public boolean isValid(String phoneNumber) {
        // For example, "13812345678" passes but "23812345678" fails. A formatted value containing
        // spaces also fails, so separators must be removed before checking.
        return !TextUtils.isEmpty(phoneNumber) && phoneNumber.matches("^1\\d{10}$");
    }

    @Override
    public void bindFormattingTextWatcher(EditText textView) {
        textView.addTextChangedListener(new FormattingTextWatcher());
    }

    @Override
    public void format(Editable editable) {
        clean(editable);
        int index = 0;
        int phoneSepIndex = 0;
        // index counts original characters and i counts positions including inserted spaces.
        // length() is read again on each pass because inserts make the text longer. Trace for
        // "13812345678": a space goes in at index 3, then another at index 7, giving "138 1234
        // 5678".
        for (int i = 0; i < editable.length(); i++) {
            if (phoneSepIndex < PHONE_SEP.length && index == PHONE_SEP[phoneSepIndex]) {
                editable.insert(i, Character.toString(SEPARATOR));
                i++;
                phoneSepIndex++;
            }
            index++;
        }
    }

    @Override
    public void cover(Editable editable) {
        addMask(editable, MOBILE_PHONE_START_MASK_INDEX, MOBILE_PHONE_END_MASK_INDEX);
    }

    @Override
    public boolean isSeparator(char character) {
        return character == SEPARATOR;
    }
}
