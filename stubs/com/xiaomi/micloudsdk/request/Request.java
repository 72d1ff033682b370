// Stand-in for the cloud SDK: the request setup an account hands over (the app's accounts give none).
package com.xiaomi.micloudsdk.request;

public class Request {
    private Request() {
    }

    /**
     * Who the SDK's requests are made for. The app's accounts answer null, which leaves cloud
     * requests to the app's own web services.
     */
    public interface RequestEnv {
    }
}
