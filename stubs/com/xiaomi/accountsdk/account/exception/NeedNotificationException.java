// Stand-in for the Xiaomi account SDK: thrown when the user must confirm a sign-in on a web page.
package com.xiaomi.accountsdk.account.exception;

public class NeedNotificationException extends Exception {
    private final String mNotificationUrl;

    public NeedNotificationException(String notificationUrl) {
        super("notification needed");
        mNotificationUrl = notificationUrl;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
