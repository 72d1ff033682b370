// Stand-in for the Xiaomi account SDK: the InvalidUserNameException its sign-in calls throw.
package com.xiaomi.accountsdk.account.exception;

public class InvalidUserNameException extends Exception {
    public InvalidUserNameException(String message) {
        super(message);
    }
}
