/*
 * Adds Account-based success and coded-failure hooks to PhoneTicketLoginCallback.
 */
package com.evlerio.reader.ui.personal.account;

import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.domain.account.Account;

public interface PhoneTicketLoginCallback2 extends PhoneTicketLoginCallback {
    void onSuccess(Account account);
    void onFailure(int errorCode, String error);
}
