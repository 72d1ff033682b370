package com.evlerio.reader.ui.personal.account;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.account.Account;

/**
 *  Notified when an account has logged in.
 */
public interface AccountFeature extends Feature {

    /**
     * Called with the account that just logged in. AccountController keeps the last one for exit.
     */
    void onAccountLogin(Account user);
}
