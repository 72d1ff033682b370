// Stand-in for the Xiaomi account SDK: the IllegalDeviceException its sign-in calls throw.
package com.xiaomi.accountsdk.account.exception;

public class IllegalDeviceException extends Exception {
    public IllegalDeviceException(String message) {
        super(message);
    }
}
