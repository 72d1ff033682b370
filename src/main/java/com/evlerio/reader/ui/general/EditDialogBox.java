/*
 * A rounded dialog holding one text field with cancel and OK buttons, opened through open, which
 * stores the OK/cancel listener and then shows the dialog. Showing focuses the field and raises
 * the soft keyboard, and dismissing hides it. OK notifies the listener and then dismisses. Cancel
 * goes through onCancel, which also notifies the listener before dismissing.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlerio.core.app.EditDialog;
import com.evlerio.core.app.OkCancelDialog;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

public class EditDialogBox extends CommonDialogBox implements EditDialog {
    private final EditText mEditView;

    /**
     * Null until open is called; notifications are skipped while it is null.
     */
    private OkCancelDialog.OnOkCancelListener mOnOkCancelListener = null;

    public EditDialogBox(Context context) {
        super(context);
        setContentView(R.layout.general__edit_dialog_view);

        final int radius = UiUtils.dip2px(getContext(), 6);
        final int dialogBackgroundColor = getContext().getResources().getColor(R.color.general__shared__dialog);
        getContentView().setBackgroundDrawable(
                new RoundDrawable(new ColorDrawable(dialogBackgroundColor), radius));

        mEditView = (EditText) findViewById(R.id.general__edit_dialog_view__edit);
        setResizeForSoftInput(true);

        final TextView negative = (TextView) findViewById(R.id.general__edit_dialog_view__cancel);
        negative.getPaint().setFakeBoldText(true);
        negative.setBackgroundDrawable(new RoundDrawable(getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background),
                UiUtils.dip2px(getContext(), 6),
                4));
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                cancel();
            }
        });

        final TextView positive = (TextView) findViewById(R.id.general__edit_dialog_view__ok);
        positive.getPaint().setFakeBoldText(true);
        positive.setBackgroundDrawable(new RoundDrawable(getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background),
                UiUtils.dip2px(getContext(), 6),
                8));
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                notifyOk();
                dismiss();
            }
        });
        setEnterAnimation(R.anim.general__shared__scale_center_in);
        setExitAnimation(R.anim.general__shared__scale_center_out);
    }

    @Override
    protected void onShow() {
        super.onShow();
        UiUtils.focusAndShowSoftInput(mEditView, 1);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // Hides the keyboard on every path that closes the dialog, whether OK or cancel.
        UiUtils.hideSoftInputAlways(getContext());
    }

    @Override
    public Editable getText() {
        return mEditView.getText();
    }

    @Override
    public void setText(final CharSequence text) {
        // The text must not be null, because its length is read to put the cursor at the end.
        mEditView.setText(text);
        mEditView.setSelection(text.length());
    }

    @Override
    public void open(final OkCancelDialog.OnOkCancelListener onOkCancel) {
        // Replaces any earlier listener before showing, so only the most recent open's listener is
        // notified.
        mOnOkCancelListener = onOkCancel;
        show();
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        notifyCancel();
        dismiss();
    }

    private void notifyCancel() {
        if (null != mOnOkCancelListener) {
            mOnOkCancelListener.onCancel(this);
        }
    }

    private void notifyOk() {
        if (null != mOnOkCancelListener) {
            mOnOkCancelListener.onOk(this);
        }
    }
}
