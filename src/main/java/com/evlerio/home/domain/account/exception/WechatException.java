/*
 * Subtype of the account service exception that adds no state and only forwards its code and
 * message.
 */
package com.evlerio.home.domain.account.exception;

public class WechatException extends DkAccountServiceException {
    public WechatException(int code) {
        super(code);
    }

    public WechatException(int code, String detailMessage) {
        super(code, detailMessage);
    }
}
