// Stand-in for the Xiaomi account SDK: the NeedVerificationException its sign-in calls throw.
package com.xiaomi.accountsdk.account.exception;

public class NeedVerificationException extends Exception {
    public NeedVerificationException(String message) {
        super(message);
    }
}
