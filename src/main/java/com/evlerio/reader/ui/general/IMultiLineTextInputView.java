/*
 * Exposes the widgets of a multi-line input screen so other code can bind them: the editor, the
 * save and cancel buttons with their labels, and the remaining-length and description labels. It
 * also has a dismiss method that closes the screen.
 */
package com.evlerio.reader.ui.general;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public interface IMultiLineTextInputView {


    public EditText getEditor();

    public View getSaveButton();

    public View getCancelButton();

    public TextView getSaveButtonTextView();

    public TextView getCancelButtonTextView();

    public TextView getRemainedLengthView();

    public TextView getDescriptionTextView();

    public void dismiss();
}
