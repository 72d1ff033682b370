package com.evlerio.core.ui;

import android.content.Context;

import com.evlerio.core.app.CancelDialog;

/**
 * A box the user may cancel: back and touches outside cancel it (as set), calling
 * {@link #onCancel()} and the cancel listener before it is dismissed.
 */
public class CancelableDialogBox extends DialogBox implements CancelDialog {
    private CancelDialog.OnCancelListener mOnCancelListener = null;

    public CancelableDialogBox(Context context) {
        super(context);
    }

    /**
     * Shows the box; the listener hears of a cancel.
     */
    @Override
    public void open(CancelDialog.OnCancelListener listener) {
        mOnCancelListener = listener;
        show();
    }

    /**
     * Closes the box without cancelling it.
     */
    @Override
    public void close() {
        dismiss();
    }

    /**
     * Cancels the box: the hook and the listener first, then it is dismissed.
     */
    public void cancel() {
        if (!isShowing()) {
            return;
        }
        onCancel();
        CancelDialog.OnCancelListener listener = mOnCancelListener;
        mOnCancelListener = null;
        if (listener != null) {
            listener.onCancel(this);
        }
        dismiss();
    }

    protected void onCancel() {
    }

    @Override
    void onCancelByUser() {
        cancel();
    }
}
