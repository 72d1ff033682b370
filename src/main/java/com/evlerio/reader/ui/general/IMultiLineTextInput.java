/*
 * Contract for a multi-line text input that callers set up with text, hint, fixed prefix, length
 * limit, title, description and button labels. Typed text goes to an OnSaveInputListener, which
 * reports the outcome through SaveInputResultListener; cancellation goes to
 * OnInputCancelledListener.
 */
package com.evlerio.reader.ui.general;

public interface IMultiLineTextInput {

    public static interface SaveInputResultListener {
        public void onOk();

        public void onFailed(String msg);
    }

    public static interface OnInputCancelledListener {
        public void onInputCancelled();
    }

    public static interface OnSaveInputListener {
        /**
         * The handler receives a result callback along with the text, so it can report onOk or
         * onFailed with a message after this call returns.
         */
        public void saveInput(String inputText, SaveInputResultListener l);
    }

    public void setUserInputtedText(String text);

    public String getUserInputtedText();

    public void setHint(String text);

    public void setFixedPrefixText(String prefixText);

    public void setMaxInputLength(int maxLength);

    public void setOnSaveInputListener(OnSaveInputListener onSaveInputListener);

    public void setOnCancelInputListener(OnInputCancelledListener onInputCancelledListener);

    public void setSaveButtonText(String text);

    public void setCancelButtonText(String text);

    public void setTitleText(String text);

    public void setDescriptionText(String descriptionText);
}
