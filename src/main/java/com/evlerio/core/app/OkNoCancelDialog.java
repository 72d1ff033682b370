package com.evlerio.core.app;

/**
 * A dialog answered yes or no, or cancelled.
 */
public interface OkNoCancelDialog extends Dialog {
    interface OnOkNoCancelListener {
        void onOk(OkNoCancelDialog dialog);

        void onNo(OkNoCancelDialog dialog);

        void onCancel(OkNoCancelDialog dialog);
    }

    void open(OnOkNoCancelListener listener);
}
