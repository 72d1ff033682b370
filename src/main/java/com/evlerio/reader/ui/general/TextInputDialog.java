package com.evlerio.reader.ui.general;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.evlerio.core.ui.UiUtils;

/**
 * A dialog asking for one line of text: the listener gets the text on OK and says whether it is
 * acceptable (the dialog stays open when not).
 */
public class TextInputDialog extends CommonDialogBox {
    public interface OnFinishListener {
        /**
         * Returns true to close the dialog.
         */
        boolean onFinish(String text);
    }

    private final EditText mEditText;
    private final OnFinishListener mListener;

    public TextInputDialog(Context context, String title, String text, OnFinishListener listener) {
        super(context);
        mListener = listener;
        setTitle(title);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setText(text);
        setExtraContentView(mEditText);
        setResizeForSoftInput(true);
        addButtonView(android.R.string.cancel, 0xff999999);
        addButtonView(android.R.string.ok, 0xff333333);
    }

    public String getText() {
        return mEditText.getText().toString().trim();
    }

    @Override
    protected void onButtonClicked(int index) {
        if (index == 0) {
            cancel();
        } else if (mListener == null || mListener.onFinish(getText())) {
            dismiss();
        }
    }

    @Override
    protected void onShow() {
        super.onShow();
        UiUtils.focusAndShowSoftInput(mEditText);
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        UiUtils.hideSoftInputAlways(getContext());
    }
}
