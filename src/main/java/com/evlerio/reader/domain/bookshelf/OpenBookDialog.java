/*
 * Dialog used while opening a book that asks about certificates. The two ask methods report
 * through an OK/cancel listener, and the timeout alert reports through an OK-only listener.
 */
package com.evlerio.reader.domain.bookshelf;

import com.evlerio.core.app.Dialog;

public interface OpenBookDialog extends Dialog {
    public interface OnOkListener {
        public void onOk(OpenBookDialog dialog);
    }

    public interface OnOkCancelListener {
        public void onOk(OpenBookDialog dialog);

        public void onCancel(OpenBookDialog dialog);
    }

    void askRequeryCert(String text, OnOkCancelListener listener);

    void askRepairCert(String text, OnOkCancelListener listener);

    void alertCertTimeout(OnOkListener listener);
}
