// Stand-in for the Xiaomi passport SDK: whether this app may see the Xiaomi account.
package com.xiaomi.passport.servicetoken.data;

import android.accounts.Account;

public class XmAccountVisibility {
    public enum ErrorCode {
        ERROR_NONE,
        ERROR_NO_ACCOUNT,
        ERROR_PRE_ANDROID_O,
        ERROR_NOT_SUPPORT,
        ERROR_NO_PERMISSION,
        ERROR_EXECUTION
    }

    public final ErrorCode errorCode;
    public final boolean visible;
    public final Account account;

    public XmAccountVisibility(ErrorCode errorCode, boolean visible, Account account) {
        this.errorCode = errorCode;
        this.visible = visible;
        this.account = account;
    }
}
