package com.evlerio.core.app;

/**
 * A dialog that is confirmed or cancelled.
 */
public interface OkCancelDialog extends Dialog {
    interface OnOkCancelListener {
        void onOk(OkCancelDialog dialog);

        void onCancel(OkCancelDialog dialog);
    }

    void open(OnOkCancelListener listener);
}
