/*
 * Shows a centered dialog for writing a note on quoted text, prefilled with the existing note, and
 * asks for the soft keyboard once the view is ready. Save passes the edited text to the listener
 * and dismisses the dialog. Dialog cancel and back compare the text with the starting text and, if
 * it changed, ask for confirmation before discarding it. The listener's cancel is called from the
 * cancel button and from the cancel listener registered in show.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.ui.BoxView;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ui.ThemeFeature;
import com.evlerio.reader.ui.general.CenterDialogBox;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.PinView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

/**
 * Dialog for writing a note on the quoted text, starting from the existing note text. Leaving
 * with changed text asks for confirmation first.
 */
public class AddNoteDialog {
    private static final String PREF_DEFAULT_SHARE_NOTE_TO_BOOK_FRIENDS = "pref_default_share_note_to_book_friends";
    private EditText mEditText;
    private CenterDialogBox mDialog;
    private Context mContext;
    /**
     * Receives the saved text or the cancel; it is assigned after the click handlers are built,
     * but they only read it when clicked.
     */
    private addNoteListener mListener;

    public AddNoteDialog(final Context context, final String quote, final String text,
                         boolean shareToBookFriend, addNoteListener l) {
        mDialog = new CenterDialogBox(context) {
            @Override
            public void cancel() {
                if (!mEditText.getText().toString().equals(text)){
                    final EditText editText = getFocusedEditText();

                    if (editText != null) {
                        ReaderUi.hideVirtualKeyboard(getContext(), editText);
                    }
                    setAlertDialog();
                } else {
                    super.cancel();
                }
            }

            @Override
            public boolean onBack() {
                if (!mEditText.getText().toString().equals(text)) {
                    setAlertDialog();
                    return true;
                } else {
                    return super.onBack();
                }
            }
        };
        mDialog.setContentView(R.layout.reading__add_note_view);
        final BoxView contentView = (BoxView) mDialog.getContentView();
        contentView.setResizeLayoutForSoftInput(true);

        // When forHd() is false, the theme's header top padding is added to the 10dp top padding
        // of the button bar; otherwise only the 10dp is used.
        int statusHeight = 0;
        if (!ReaderEnv.get().forHd()) {
            ThemeFeature feature = ManagedContext.of(context).queryFeature(ThemeFeature.class);
            statusHeight = feature.getTheme().getHeaderPaddingTop();
        }
        mDialog.findViewById(R.id.reading__addnotedlg_view__btns).setPadding(
                UiUtils.dip2px(context, 15),
                UiUtils.dip2px(context, 10) + statusHeight,
                UiUtils.dip2px(context, 15),
                UiUtils.dip2px(context, 10));

        final PinView sample = (PinView) mDialog.findViewById(R.id.reading__addnotedlg_view__sample);
        sample.setText(quote);

        mEditText = (EditText) mDialog.findViewById(R.id.reading__addnotedlg_view__note);
        mEditText.setText(text);
        // Puts the cursor after the last character of the existing note.
        mEditText.setSelection(text.length());
        final DkLabelView cancel = (DkLabelView) mDialog.findViewById(R.id.reading__addnotedlg_view__cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden cancel above, so changed text shows the confirmation
                // rather than closing.
                mDialog.cancel();
                if (mListener != null) mListener.cancel();
            }
        });
        mContext = context;
        mListener = l;
        final DkLabelView save = (DkLabelView) mDialog.findViewById(R.id.reading__addnotedlg_view__save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the text is dropped but the dialog still closes; dismiss is
                // used rather than the overridden cancel, so no unsaved-change check runs.
                if (mListener != null) {
                    String text = mEditText.getText().toString();
                    mListener.addNote(text);
                }
                mDialog.dismiss();
            }
        });

        // Posted to the edit text's queue so the keyboard request runs after the dialog's views
        // are set up.
        mEditText.post(new Runnable() {
            public void run() {
                ReaderUi.requestVirtualKeyboard(mContext, mEditText);
            }
        });
    }

    /**
     * addNote receives the text on save, and cancel is called when the note is abandoned.
     */
    public interface addNoteListener {
        void addNote(String text);
        void cancel();
    }

    public void show() {
        // Forwards dialog cancellation to the listener's cancel.
        mDialog.open(new CancelDialog.OnCancelListener() {
            public void onCancel(CancelDialog dialog) {
                if (mListener != null) {
                    mListener.cancel();
                }
            }
        });
    }

    /**
     * Confirmation for discarding changes: OK dismisses the note dialog without saving, while No
     * and cancel add nothing to the base behaviour, so the note dialog stays open for more
     * editing.
     */
    public void setAlertDialog() {
        ConfirmDialogBox dialog = new ConfirmDialogBox(mContext) {
            @Override
            protected void onOk() {
                super.onOk();
                mDialog.dismiss();
            }

            @Override
            protected void onNo() {
                super.onNo();
            }

            @Override
            protected void onCancel() {
                super.onCancel();
            }
        };
        dialog.setTitle(R.string.reading__add_note_view__alert_unsave_note);
        dialog.setOkLabel(R.string.reading__add_note_view__alert_yes);
        dialog.setCancelLabel(R.string.reading__add_note_view__alert_no);
        dialog.show();
    }
}
