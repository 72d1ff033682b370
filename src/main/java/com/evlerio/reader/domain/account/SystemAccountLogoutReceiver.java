/*
 * Logs off the stored personal account when an account-update broadcast has update type 1, the
 * account is non-empty and of type XIAO_MI, and its detail holds no pass token. Log-off results
 * are ignored, and any exception thrown along the way is swallowed, so the receiver never fails.
 */
package com.evlerio.reader.domain.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class SystemAccountLogoutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // -1 is the default when the extra is absent, so broadcasts without it are ignored.
            int type = intent.getIntExtra("extra_update_type", -1);
            if (type == 1 && AccountManager.get() != null) {
                PersonalAccount systemAccount = AccountManager.get().getAccount(PersonalAccount.class);
                if (systemAccount != null) {
                    if (!systemAccount.isEmpty() && systemAccount.getAccountType().equals(AccountType.XIAO_MI)) {
                        // The cast relies on XIAO_MI accounts carrying a MiAccountDetail; a
                        // mismatch would throw and be swallowed by the outer catch.
                        MiAccountDetail detail = (MiAccountDetail) systemAccount.getAccountDetail();
                        if (TextUtils.isEmpty(detail.mMiPassToken)) {
                            systemAccount.logoff(new Account.LogoffListener() {
                                public void onLogoffOk(Account account) {
                                }

                                public void onLogoffError(Account account, String reason) {
                                }
                            });
                        }
                    }
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
