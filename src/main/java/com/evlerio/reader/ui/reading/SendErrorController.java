/*
 * Shows a screen where the user types a report about an error at one position in a book, and sends
 * it. The constructor stores the book, anchor, chapter title, reference text and conversion flag,
 * inflates the layout, and adds a send button to the header. A tap trims the typed text, rejects
 * empty input with a toast, hides the keyboard, and passes the text with the stored fields to
 * DkCloudStorage.reportError. It then disables the button until a callback answers. Success shows
 * a thanks toast and closes the screen; the keyboard is requested when the controller becomes
 * active and hidden when it is deactivated.
 */
package com.evlerio.reader.ui.reading;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.HeaderView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class SendErrorController extends Controller {
    private final EditText mText;
    private final TextView mSendView;
    private final Book mBook;
    private final EpubCharAnchor mAnchor;
    private final String mChapterTitle;
    private final String mReference;
    private final boolean mConvertCht;

    public SendErrorController(ManagedContextBase context, Book book, EpubCharAnchor anchor, String chapterTitle, String reference, boolean convertCht) {
        super(context);
        this.mBook = book;
        this.mAnchor = anchor;
        this.mChapterTitle = chapterTitle;
        this.mReference = reference;
        this.mConvertCht = convertCht;
        setContentView(R.layout.reading__send_error_view);
        this.mText = (EditText) findViewById(R.id.reading__send_error_view__text);
        HeaderView header = (HeaderView) findViewById(R.id.reading__send_error_view__title);
        header.setLeftTitle(R.string.reading__send_error_view__title);
        this.mSendView = header.addRightButtonView(getString(R.string.general__shared__send));
        this.mSendView.setTextColor(getResources().getColor(R.color.general__shared__publish_button_confirm));
        this.mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so "   " becomes "" and
                // shows the prompt toast instead of sending.
                String text = SendErrorController.this.mText.getEditableText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    DkToast.makeText(SendErrorController.this.getContext(), R.string.reading__send_error_view__toast, Toast.LENGTH_LONG).show();
                    return;
                }
                ReaderUi.hideVirtualKeyboard(SendErrorController.this.getContext(), SendErrorController.this.mText);
                SendErrorController.this.reportError(text);
                // The button stays disabled while the report is pending, so a second tap cannot
                // send a duplicate; the callbacks below either close the screen or enable it
                // again.
                SendErrorController.this.mSendView.setEnabled(false);
            }
        });
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        requestVirtualKeyboard();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        hideVirtualKeyboard();
    }

    private void requestVirtualKeyboard() {
        // The request is posted to the text field's queue and runs 300 ms later, after onActive
        // has returned, rather than at once.
        this.mText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderUi.requestVirtualKeyboard(SendErrorController.this.getContext(), SendErrorController.this.mText);
            }
        }, 300);
    }

    private void hideVirtualKeyboard() {
        ReaderUi.hideVirtualKeyboard(getContext(), this.mText);
    }

    private void reportError(String text) {
        DkCloudStorage.get().reportError(this.mBook, this.mAnchor, this.mChapterTitle, this.mReference, text, this.mConvertCht, new DkCloudStorage.ReportErrorHandler() {
            @Override
            public void onReportErrorOk() {
                DkToast.makeText(SendErrorController.this.getContext(), R.string.reading__send_error_view__thx, Toast.LENGTH_LONG).show();
                // The screen closes only on success; the failure path keeps it open.
                SendErrorController.this.requestBack();
            }

            @Override
            public void onReportErrorError(String error) {
                // The button is re-enabled and the screen stays open with the typed report, so the
                // user can send it again. An empty error message shows no toast.
                SendErrorController.this.mSendView.setEnabled(true);
                if (!TextUtils.isEmpty(error)) {
                    DkToast.makeText(SendErrorController.this.getContext(), error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
