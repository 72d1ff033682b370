// Stand-in for the cloud SDK: a cloud server answer that is not a success.
package com.xiaomi.micloudsdk.exception;

public class CloudServerException extends Exception {
    public final int statusCode;

    public CloudServerException(int statusCode) {
        super("cloud server error " + statusCode);
        this.statusCode = statusCode;
    }
}
