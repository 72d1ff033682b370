/*
 * Extends SendPhoneTicketCallback with success, coded-failure, SMS-limit and
 * expired-activator-token hooks.
 */
package com.evlerio.reader.ui.personal.account;

import com.evlerio.login.SendPhoneTicketCallback;

public interface SendPhoneTicketCallback2 extends SendPhoneTicketCallback {
    void onFailure(int errorCode, String message);
    void onSuccess();
    void onSMSReachLimit();
    void onActivatorTokenExpired();
}
