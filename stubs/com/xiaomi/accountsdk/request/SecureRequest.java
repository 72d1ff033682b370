// Stand-in for the Xiaomi account SDK's signed requests. The stand-in signs and encrypts nothing:
// it sends the plain request with the given cookies.
package com.xiaomi.accountsdk.request;

import java.io.IOException;
import java.util.Map;

public class SecureRequest {

    public static SimpleRequest.StringContent getAsString(String url, Map<String, String> params, Map<String, String> cookies,
                                                          boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.getAsString(url, params, cookies, readBody);
    }

    public static SimpleRequest.StringContent postAsString(String url, Map<String, String> params, Map<String, String> cookies,
                                                           boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.postAsString(url, params, cookies, readBody);
    }

    public static SimpleRequest.MapContent getAsMap(String url, Map<String, String> params, Map<String, String> cookies,
                                                    boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.toMap(getAsString(url, params, cookies, readBody, security));
    }

    public static SimpleRequest.MapContent postAsMap(String url, Map<String, String> params, Map<String, String> cookies,
                                                     boolean readBody, String security)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequest.toMap(postAsString(url, params, cookies, readBody, security));
    }
}
