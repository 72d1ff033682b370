package com.evlerio.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A text input that gives up its focus and hides the soft input when the back key is pressed in
 * it.
 */
public class DkEditorView extends EditText {
    public DkEditorView(Context context) {
        this(context, null);
    }

    public DkEditorView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.editTextStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            clearFocus();
            UiUtils.hideSoftInputAlways(getContext());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
