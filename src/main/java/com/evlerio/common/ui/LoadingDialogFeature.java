package com.evlerio.common.ui;

import com.evlerio.core.app.CancelDialog;

/**
 * A box shown while something loads.
 */
public interface LoadingDialogFeature {
    void show();

    void open(CancelDialog.OnCancelListener listener);

    void dismiss();

    void close();

    boolean isShowing();

    void setShowTitle(String title);

    void setCancelOnBack(boolean cancel);

    void setCancelOnTouchOutside(boolean cancel);
}
