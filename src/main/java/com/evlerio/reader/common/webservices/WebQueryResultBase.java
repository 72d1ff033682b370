package com.evlerio.reader.common.webservices;

/**
 * The status part of a web query's answer: the server's status code (0 is success) and message.
 */
public class WebQueryResultBase {
    public int mStatusCode = -1;
    public String mStatusMessage = "";

    public boolean isSuccess() {
        return mStatusCode == 0;
    }
}
