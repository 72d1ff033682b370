// Stand-in for the Xiaomi account SDK: the InvalidParameterException its sign-in calls throw.
package com.xiaomi.accountsdk.account.exception;

public class InvalidParameterException extends Exception {
    public InvalidParameterException(String message) {
        super(message);
    }
}
