/*
 * Receives a privacy dialog's show, dismiss, cancel, ok and no events.
 */
package com.evlerio.reader.ui.welcome;

public interface ProxyPrivacyDialog {

    void onNo();

    void onOk();

    void onShow();

    void onDismiss();

    void onCancel();
}
