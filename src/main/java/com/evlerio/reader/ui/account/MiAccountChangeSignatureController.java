/*
 * Lets the user edit their account signature in a multi-line input capped at 25 characters,
 * prefilled with the current signature. Saving first rejects any text containing surrogate
 * characters. Otherwise it passes the text through an HTML check and then to the user account's
 * signature change, and relays the outcome to the input's result listener.
 */
package com.evlerio.reader.ui.account;

import android.text.TextUtils;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.ui.general.IMultiLineTextInput;
import com.evlerio.reader.ui.general.MultiLineInputController;
import com.evlerio.reader.ui.general.UserInfoFilter;
import com.evlerio.readercore.R;

public class MiAccountChangeSignatureController extends MultiLineInputController {
    private static final int SIGNATURE_MAX_LENGTH = 25;
    private IMultiLineTextInput.OnSaveInputListener mOnSaveInputListener = new IMultiLineTextInput.OnSaveInputListener() {
        @Override
        public void saveInput(String content, IMultiLineTextInput.SaveInputResultListener resultListener) {
            // The regex strips every character in the surrogate range, so the input fails whenever
            // stripping changes it. For example, "hi" plus a non-BMP symbol becomes "hi", the
            // strings differ, and no request is sent.
            if( !TextUtils.equals(content, content.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", ""))) {//emoji char
                resultListener.onFailed(getContext().getResources().getString(R.string.account__mi_account_change_signature__failed) );
            } else {
                saveSignature(content, resultListener);
            }
        }
    };

    public MiAccountChangeSignatureController(ManagedContextBase context) {
        super(context);
        setTitleText(R.string.personal__miaccount_change_signature_view__title);

        setMaxInputLength(SIGNATURE_MAX_LENGTH);

        // Prefills the field with the signature currently held in the account detail, so saving
        // unchanged text resubmits the same value.
        setUserInputtedText(AccountManager.get().getUserAccount().getAccountDetail().getSignature());

        setOnSaveInputListener(mOnSaveInputListener);
    }

    private void saveSignature(String signature, final IMultiLineTextInput.SaveInputResultListener resultListener) {
        // The text sent is the result of UserInfoFilter.verityHtmlInfo, not the raw input, so the
        // stored signature may differ from what was typed.
        AccountManager.get().getUserAccount().changeSignature(getContext(), UserInfoFilter.verityHtmlInfo(signature),
                new MiAccount.AccountActionListener() {
                    @Override
                    public void onOk() {
                        resultListener.onOk();
                    }

                    @Override
                    public void onFailed(int errorStringId, String errorMessage) {
                        // The server's own message is preferred. The generic failure string is
                        // used only when it is null or empty, and errorStringId is ignored.
                        if (!TextUtils.isEmpty(errorMessage)) {
                            resultListener.onFailed(errorMessage);
                        } else {
                            resultListener.onFailed(getContext().getResources().getString(R.string.personal__miaccount_change_signature_view__failed));
                        }
                    }
                });

    }

}
