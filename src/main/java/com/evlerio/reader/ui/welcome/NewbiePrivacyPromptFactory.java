/*
 * Makes the newbie privacy prompt from its string resource and links the service agreement and
 * privacy policy words to the URLs from DkServerUriConfig.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class NewbiePrivacyPromptFactory implements ConfirmPromptFactory {

    /**
     * These are char offsets into the resource text. The agreement link spans [52, 56) and the
     * privacy link spans [59, 63), so both are four chars long and must move whenever the text
     * before them changes.
     */
    private static final int FIRST_START_POSITION = 52;

    private static final int FIRST_END_POSITION = FIRST_START_POSITION + 4;

    private static final int SECOND_START_POSITION = 59;

    private static final int SECOND_END_POSITION = SECOND_START_POSITION + 4;

    private final Context mContext;

    public NewbiePrivacyPromptFactory(Context context) {
        mContext = context;
    }

    @Override
    public SpannableString promptString() {
        SpannableString prompt = new SpannableString(
                mContext.getString(R.string.welcome__web_access_view__newbie_privacy_prompt));
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getServiceAgreementUrl())
                , FIRST_START_POSITION, FIRST_END_POSITION, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getPrivacyUrl())
                , SECOND_START_POSITION, SECOND_END_POSITION, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return prompt;
    }
}
