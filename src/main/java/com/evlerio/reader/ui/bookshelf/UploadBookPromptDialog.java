/*
 * Asks the user whether books should be uploaded automatically over Wi-Fi and stores the answer in
 * the bookshelf settings. The dialog cannot be closed by back or by touching outside it. Both Ok
 * and No save the flag and then post onDone to the main thread.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;

import com.evlerio.core.app.OkNoCancelDialog;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public final class UploadBookPromptDialog {
    private final ConfirmDialogBox mDialogBox;

    public UploadBookPromptDialog(Context context) {
        mDialogBox = new ConfirmDialogBox(context);
        mDialogBox.setTitle(R.string.bookshelf__auto_upload_books_on_wifi_dlg__title);
        mDialogBox.setPrompt(R.string.bookshelf__auto_upload_books_on_wifi_dlg__prompt);
        mDialogBox.setOkLabel(R.string.bookshelf__auto_upload_books_on_wifi_dlg__ok);
        mDialogBox.setNoLabel(R.string.bookshelf__auto_upload_books_on_wifi_dlg__no);
        // With back and outside touches both disabled, the user has to press Ok or No.
        mDialogBox.setCancelOnBack(false);
        mDialogBox.setCancelOnTouchOutside(false);
    }

    public void open(final Runnable onDone) {
        mDialogBox.open(new OkNoCancelDialog.OnOkNoCancelListener() {

            @Override
            public void onOk(OkNoCancelDialog dialog) {
                Bookshelf.get().setAutoUploadBooksOnWifi(true);
                // onDone is posted rather than called here, so it runs after this dialog callback
                // has returned.
                MainThread.runLater(onDone);
            }

            @Override
            public void onNo(OkNoCancelDialog dialog) {
                Bookshelf.get().setAutoUploadBooksOnWifi(false);
                MainThread.runLater(onDone);
            }

            // On cancel nothing is saved and onDone is not run.
            @Override
            public void onCancel(OkNoCancelDialog dialog) {
            }
        });
    }
}
