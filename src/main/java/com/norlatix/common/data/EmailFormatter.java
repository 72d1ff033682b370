/*
 * Masks the part of an email address before the first "@" with asterisks and leaves the domain as
 * is; every character is valid, none is a separator, and format changes nothing.
 */
package com.norlatix.common.data;

import android.text.Editable;

public class EmailFormatter extends Formatter {

    private static final int MAX_MASK_LENGTH = 9;

    /**
     * The visible prefix and masked span depend on the local-part length: one char is fully
     * masked, 2 to 5 keep one or two leading chars, and longer ones also keep the tail. For
     * example, length 8 masks positions 2 to 6.
     */
    private void calcAndAddMask(Editable editable, int start, int end) {
        // @ 符号的位置
        int length = end - start;
        int hidePos = 0;
        int startHide = 0;
        if (length == 1) {
            startHide = 1;
            hidePos = 0;
        } else if (length == 2 || length == 3) {
            startHide = length;
            hidePos = 1;
        } else if (length == 4 || length == 5) {
            startHide = length;
            hidePos = 2;
        } else if (length > 12) {
            startHide = 11;
            hidePos = 2;
        } else {
            startHide = length - 1;
            hidePos = 2;
        }

        addMask(editable, start + hidePos, startHide + start);
    }

    @Override
    public boolean isValid(String text) {
        return true;
    }

    @Override
    public void format(Editable text) {
    }

    @Override
    public boolean isValidCharacter(char c) {
        return true;
    }

    @Override
    public boolean isSeparator(char c) {
        return false;
    }

    @Override
    public void cover(Editable text) {
        // With no "@", end is -1, so addMask sees start past end and leaves the text unchanged;
        // the same happens when "@" comes first.
        int end = text.toString().indexOf("@");
        calcAndAddMask(text, 0, end);
    }

}
