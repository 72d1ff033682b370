/*
 * Confirmation dialog for web access that closes only through its buttons. OK records web access
 * as confirmed and the privacy agreement as given, while No finishes the host activity.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

public final class WebAccessDialogBox extends ConfirmDialogBox {

    public WebAccessDialogBox(Context context, @NonNull CharSequence prompt) {
        super(context);

        setTitle(R.string.welcome__web_access_view__title);
        setPrompt(prompt);
        setNoLabel(R.string.welcome__web_access_view__cancel);
        setOkLabel(R.string.welcome__web_access_view__ok);
        // Back and outside touches are disabled, so the user must choose one of the two buttons.
        setCancelOnBack(false);
        setCancelOnTouchOutside(false);
    }

    @Override
    protected void onOk() {
        DkApp.get().setWebAccessConfirmed(true);
        PrivacyManager.get().agree();
    }

    @Override
    public void onNo() {
        getActivity().finish();
    }
}
