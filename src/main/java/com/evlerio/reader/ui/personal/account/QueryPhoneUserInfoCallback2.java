/*
 * Extends QueryPhoneUserInfoCallback with hooks for completion, coded failure, an invalid ticket
 * or token, and an invalid phone number.
 */
package com.evlerio.reader.ui.personal.account;

import com.evlerio.login.QueryPhoneUserInfoCallback;

public interface QueryPhoneUserInfoCallback2 extends QueryPhoneUserInfoCallback {
    void onComplete();
    void onFailure(int errorCode, String error);
    void onTicketOrTokenInvalid();
    void onPhoneNumInvalid();
}
