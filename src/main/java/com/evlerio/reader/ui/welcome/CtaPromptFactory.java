/*
 * Builds the CTA prompt text and links its service agreement and privacy spans to the URLs
 * configured for the server.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class CtaPromptFactory implements ConfirmPromptFactory {

    private final Context mContext;

    public CtaPromptFactory(Context context) {
        mContext = context;
    }

    @Override
    public SpannableString promptString() {
        SpannableString prompt = new SpannableString(mContext.getString(R.string.welcome__web_access_view__cta_prompt));
        // The fixed char ranges [22, 28) and [29, 35) must match where the link words sit in the
        // resource string. A string shorter than 35 chars makes setSpan throw.
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getServiceAgreementUrl())
                , 22, 28, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getPrivacyUrl())
                , 29, 35, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return prompt;
    }
}
