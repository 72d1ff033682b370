/*
 * Sends encrypted requests through SecureRequest on behalf of a signed-in user and optionally
 * parses the responses as JSON. The overloads taking a user id and ExtendedAuthToken add that
 * identity as cookies via makeUpCookies and pass the token's security value as the security
 * argument. The JSON overloads route the string response through
 * SimpleRequestHelper.convertStringToJSON, which keeps the response headers.
 */
package com.evlerio.reader.common.misdk;

import com.norlatix.common.account.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.accountsdk.request.SecureRequest;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class SecureRequestHelper {
    /**
     * Low-level JSON form: the caller supplies cookies and the security string directly; a null
     * string response yields null, and a body that is not a JSON object throws JSONException.
     */
    public static SimpleRequestHelper.JSONContent getAsJSON(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody, String security) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException {
        return SimpleRequestHelper.convertStringToJSON(SecureRequest.getAsString(url, params, cookies, readBody, security));
    }

    public static SimpleRequestHelper.JSONContent postAsJSON(String url, Map<String, String> params, Map<String, String> cookies, boolean readBody, String security) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequestHelper.convertStringToJSON(SecureRequest.postAsString(url, params, cookies, readBody, security));
    }

    /**
     * extendedAuthToken must be non-null, since its fields are read for both the cookie and the
     * security argument.
     */
    public static SimpleRequest.StringContent getAsString(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.getAsString(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    public static SimpleRequest.MapContent getAsMap(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.getAsMap(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    /**
     * Builds the cookies, then delegates to the five-argument getAsJSON above, so parsing and
     * header copying happen in one place.
     */
    public static SimpleRequestHelper.JSONContent getAsJSON(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return getAsJSON(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    /**
     * POST counterpart of getAsString; cookies are built the same way.
     */
    public static SimpleRequest.StringContent postAsString(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.postAsString(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    public static SimpleRequest.MapContent postAsMap(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.postAsMap(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    /**
     * Mirror of the JSON GET overload for POST.
     */
    public static SimpleRequestHelper.JSONContent postAsJSON(String url, Map<String, String> params, String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies, boolean readBody) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return postAsJSON(url, params, makeUpCookies(userId, extendedAuthToken, cookies), readBody, extendedAuthToken.security);
    }

    /**
     * Adds userId and serviceToken to the caller's map in place, overwriting any existing entries
     * with those keys, so a reused cookie map keeps them afterwards; a fresh HashMap is made only
     * when none is given. Example: cookies {a=1} with user "u" and token "t" become {a=1,
     * userId=u, serviceToken=t}.
     */
    private static Map<String, String> makeUpCookies(String userId, ExtendedAuthToken extendedAuthToken, Map<String, String> cookies) {
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put("userId", userId);
        cookies.put("serviceToken", extendedAuthToken.authToken);
        return cookies;
    }
}
