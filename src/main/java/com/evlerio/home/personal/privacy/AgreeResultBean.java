package com.evlerio.home.personal.privacy;

/**
 * The privacy service's answer to an uploaded consent: "0" when recorded.
 */
public class AgreeResultBean {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
