/*
 * Builds the new privacy policy prompt and links part of it to the privacy URL.
 */
package com.evlerio.reader.ui.welcome;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

public class NewPrivacyPolicyPromptFactory implements ConfirmPromptFactory {

    private final Context mContext;

    public NewPrivacyPolicyPromptFactory(Context context) {
        mContext = context;
    }

    @Override
    public SpannableString promptString() {
        SpannableString prompt = new SpannableString(mContext.getString(R.string.welcome__new_privacy_policy_prompt));
        // The range is counted back from the end. For a 100-char string it spans [69, 77), eight
        // chars ending 23 before the end, so the text before the link may change length but the
        // link and what follows it may not.
        prompt.setSpan(new URLSpan(DkServerUriConfig.get().getPrivacyUrl())
                , prompt.length() - 31, prompt.length() - 23, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return prompt;
    }
}
