// Stand-in for the Xiaomi account SDK: the UserRestrictedException its sign-in calls throw.
package com.xiaomi.accountsdk.account.exception;

public class UserRestrictedException extends Exception {
    public UserRestrictedException(String message) {
        super(message);
    }
}
