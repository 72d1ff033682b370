/*
 * Checked exception carrying an int code and a message; getMessage returns the stored message
 * rather than one passed to the superclass.
 */
package com.evlerio.reader.ui.personal.purchase;

public class PurchaseException extends Exception {
    private final int mCode;
    private final String mMessage;

    public PurchaseException(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }
}
