/*
 * Wraps a waiting dialog that shows the logging-in message on the app's top activity, with show
 * and dismiss passed straight through.
 */
package com.evlerio.reader.domain.account.login;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.readercore.R;

public class WaitingView {
    private final WaitingDialogBox mWaitingDialogBox;

    public WaitingView() {
        // The top activity is read once here, so the dialog stays tied to whichever activity was
        // on top when this view was built.
        mWaitingDialogBox = new WaitingDialogBox(DkApp.get().getTopActivity());
        mWaitingDialogBox.setMessage(DkApp.get().getString(R.string.account__shared__evlerio_logging_in));
    }

    public void show() {
        mWaitingDialogBox.show();
    }

    public void dismiss() {
        mWaitingDialogBox.dismiss();
    }
}
