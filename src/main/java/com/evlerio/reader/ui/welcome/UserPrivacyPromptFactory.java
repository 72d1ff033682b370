/*
 * Builds the privacy prompt as a SpannableString with two link ranges, pointing to the service
 * agreement and privacy URLs from DkServerUriConfig.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class UserPrivacyPromptFactory implements ConfirmPromptFactory {
    private final Context mContext;

    public UserPrivacyPromptFactory(Context context) {
        mContext = context;
    }

    @Override
    public SpannableString promptString() {
        SpannableString prompt =
                new SpannableString(
                        mContext.getString(R.string.welcome__web_access_view__user_privacy_prompt));

        // Offsets count back from the end of the localized string, so the text must end with the
        // link words in exactly these places. A string shorter than 13 chars makes setSpan throw.
        // For a 40-char prompt, the agreement link covers chars 27 to 30 and the privacy link
        // covers chars 34 to 37.
        String serviceAgreement = DkServerUriConfig.get().getServiceAgreementUrl();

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
