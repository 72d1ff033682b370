/*
 * Builds the account privacy prompt from a string resource and attaches two URLSpans at fixed
 * character offsets, one to the service agreement URL and one to the privacy URL.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class AccountPrivacyPromptFactory implements ConfirmPromptFactory {

    /**
     * The offsets are char indexes into the resource text. The first link covers [23, 27) and the
     * second covers [30, 34), so any edit or translation of the string needs these values updated.
     */
    private static final int FIRST_START_POSITION = 23;
    
    private static final int FIRST_END_POSITION = FIRST_START_POSITION + 4;

    private static final int SECOND_START_POSITION = 30;

    private static final int SECOND_END_POSITION = SECOND_START_POSITION + 4;

    private final Context mContext;

    public AccountPrivacyPromptFactory(Context context) {
        mContext = context;
    }

    @Override
    public SpannableString promptString() {
        SpannableString prompt = new SpannableString(mContext.getString(R.string.welcome__web_access_view__user_privacy_prompt));
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getServiceAgreementUrl())
                , FIRST_START_POSITION, FIRST_END_POSITION, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getPrivacyUrl())
                , SECOND_START_POSITION, SECOND_END_POSITION, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return prompt;
    }
}
