/*
 * Builds the welcome permission prompt, choosing the CTA or regular text by mode, and links two
 * fixed ranges near its end to the service agreement and privacy URLs.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class WelcomePrivacyPromptFactory implements ConfirmPromptFactory {
    private final Context mContext;
    private boolean mInCtaMode = false;

    public WelcomePrivacyPromptFactory(Context context, boolean ctaMode) {
        mContext = context;
        mInCtaMode = ctaMode;
    }

    @Override
    public SpannableString promptString() {
        // Both texts share the end-relative offsets below, so any translation of either string
        // must start its two 4-char link words 13 and 6 characters from the end. For a 30-char
        // text, the links cover chars 17 to 20 and chars 24 to 27.
        String content = mInCtaMode ?
                mContext.getString(R.string.welcome__cta_permission_notify_prompt) :
                mContext.getString(R.string.welcome__permission_notify_prompt);
        SpannableString prompt =
                new SpannableString(content);

        String serviceAgreement = DkServerUriConfig.get().getServiceAgreementUrl();

        // With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at a span's start joins the link, but text
        // inserted at its end does not.
        prompt.setSpan(
                new URLSpan(serviceAgreement),
                prompt.length() - 13,
                prompt.length() - 9,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        String privacy = DkServerUriConfig.get().getPrivacyUrl();

        prompt.setSpan(
                new URLSpan(privacy),
                prompt.length() - 6,
                prompt.length() - 2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return prompt;
    }
}
