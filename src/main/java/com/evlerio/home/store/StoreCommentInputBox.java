/*
 * Dialog for writing a comment reply, prefilled with a default text. Send checks that the trimmed
 * text is not empty, hands the untrimmed text to commitCallback and dismisses. Tapping the
 * background, pressing back or calling cancel reports cancelCallback and dismisses. show focuses
 * the edit field and opens the soft keyboard, which is hidden again on close when the field has
 * focus.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.ui.CancelableDialogBox;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.home.R;
import com.evlerio.reader.ui.general.DkToast;

public class StoreCommentInputBox extends CancelableDialogBox {
    private InputBoxCallbackInterface mInputCallBack;
    private final EditText mEditText;
    private final String mDefaultText;

    public StoreCommentInputBox(Context context, String defaultText,
            InputBoxCallbackInterface callback) {
        super(context);

        setDimAmount(0);
        mDefaultText = defaultText;
        setContentView(R.layout.store__comment__reply_input_box);
        setResizeForSoftInput(true);
        findViewById(R.id.reading__reply_input_view__background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        final TextView sendView = (TextView) findViewById(R.id.store__reply_input_view__send);

        mInputCallBack = callback;
        mEditText = (EditText) findViewById(R.id.reading__idea_input_view__edittext);

        mEditText.setText(defaultText);
        // Places the cursor after the default text; defaultText must be non-null because its
        // length is read here.
        mEditText.setSelection(defaultText.length());
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Switches the send button label between two texts by whether the field is empty;
                // whitespace counts as not empty here, unlike in the send check.
                if (TextUtils.isEmpty(mEditText.getText().toString())) {
                    sendView.setText("回复");
                } else {
                    sendView.setText("发送");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                    DkToast.makeText(getContext(), "还没有输入内容呢", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With no callback the click does nothing further and the dialog stays open.
                if (mInputCallBack != null) {
                    mInputCallBack.commitCallback(mEditText.getText().toString());
                    // The keyboard is hidden only when the text differs from the default and the
                    // field still has focus.
                    if (!mEditText.getText().toString().equals(mDefaultText)
                            && mEditText.isFocused()) {
                        hideVirtualKeyboard(getContext(), mEditText);
                    }
                    dismiss();
                }
            }
        });
    }

    @Override
    public void cancel() {
        // The callback hears the cancel before the dialog closes; onBack and the background tap
        // both route here.
        if (mInputCallBack != null) {
            mInputCallBack.cancelCallback();
        }
        if (mEditText.isFocused()) {
            hideVirtualKeyboard(getContext(), mEditText);
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // Called after super.show so the dialog is already displayed when the field takes focus.
        UiUtils.focusAndShowSoftInput(mEditText);
    }

    public String getEditString() {
        return mEditText.getText().toString();
    }

    private void showVirtualKeyBoard(View view, int flag) {
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, flag);
    }

    @Override
    protected boolean onBack() {
        cancel();
        return true;
    }

    private void hideVirtualKeyboard(Context context, View v) {
        if (context == null || v == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only while the input method is active; HIDE_NOT_ALWAYS leaves a keyboard that the
        // user explicitly opened visible.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
