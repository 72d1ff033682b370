/*
 * Confirm dialog for privacy consent that passes each lifecycle event (show, cancel, ok, no,
 * dismiss) to a ProxyPrivacyDialog after the superclass has handled it. onOk and onNo also dismiss
 * the dialog if it is still showing and record the choice with PrivacyManager before the proxy is
 * told, so the proxy sees the updated consent state.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.view.Gravity;

import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ui.general.ConfirmDialogBox;

public class BasePrivacyDialogBox extends ConfirmDialogBox {

    private final ProxyPrivacyDialog mProxyPrivacyDialog;

    /**
     * Origin tag supplied by the caller; it is only stored here and returned by getFrom.
     */
    private final String mFrom;

    public BasePrivacyDialogBox(Context context, ProxyPrivacyDialog privacyDialog, String from) {
        super(context);
        mProxyPrivacyDialog = privacyDialog;
        mFrom = from;
        setWindowAnimation(true);
        setCancelOnBack(true);
        setCancelOnTouchOutside(true);
        setPromptViewGravity(Gravity.CENTER);
    }

    @Override
    public void onShow() {
        super.onShow();
        mProxyPrivacyDialog.onShow();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        mProxyPrivacyDialog.onCancel();
    }

    @Override
    public void onOk() {
        super.onOk();
        if (this.isShowing()) {
            dismiss();
        }
        PrivacyManager.get().agree();
        mProxyPrivacyDialog.onOk();
    }

    @Override
    public void onNo() {
        super.onNo();
        if (this.isShowing()) {
            dismiss();
        }
        PrivacyManager.get().decline();
        mProxyPrivacyDialog.onNo();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        mProxyPrivacyDialog.onDismiss();
    }

    public String getFrom() {
        return mFrom;
    }
}
