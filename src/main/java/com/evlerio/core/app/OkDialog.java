package com.evlerio.core.app;

/**
 * A dialog that is only acknowledged.
 */
public interface OkDialog extends Dialog {
    interface OnOkListener {
        void onOk(OkDialog dialog);
    }

    void open(OnOkListener listener);
}
