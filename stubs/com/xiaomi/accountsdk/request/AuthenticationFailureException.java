// Stand-in for the Xiaomi account SDK: the AuthenticationFailureException the SDK's requests throw.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }

    public AuthenticationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
