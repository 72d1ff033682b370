package com.evlerio.core.app;

import android.text.Editable;

/**
 * A dialog asking for a text, confirmed or cancelled.
 */
public interface EditDialog extends OkCancelDialog {
    Editable getText();

    void setText(CharSequence text);
}
