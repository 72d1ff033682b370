/*
 * Produces the styled, possibly linked prompt text for a confirm dialog.
 */
package com.evlerio.reader.ui.welcome;

import android.text.SpannableString;

public interface ConfirmPromptFactory {

    SpannableString promptString();
}
