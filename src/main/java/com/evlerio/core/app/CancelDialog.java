package com.evlerio.core.app;

/**
 * A dialog the user may cancel.
 */
public interface CancelDialog extends Dialog {
    interface OnCancelListener {
        void onCancel(CancelDialog dialog);
    }

    void open(OnCancelListener listener);
}
