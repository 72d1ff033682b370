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

/**
 * Wrappers over SecureRequest. The token-based overloads add userId and serviceToken cookies and
 * pass the token's security value as SecureRequest's last argument.
 */
public class SecureRequestHelper {
    /**
     * A null response gives null. A body that is not a JSON object throws JSONException.
     */
    public static SimpleRequestHelper.JSONContent getAsJSON(String str, Map<String, String> map, Map<String, String> map2, boolean z, String str2) throws JSONException, IOException, CipherException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException {
        return SimpleRequestHelper.convertStringToJSON(SecureRequest.getAsString(str, map, map2, z, str2));
    }

    public static SimpleRequestHelper.JSONContent postAsJSON(String str, Map<String, String> map, Map<String, String> map2, boolean z, String str2) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SimpleRequestHelper.convertStringToJSON(SecureRequest.postAsString(str, map, map2, z, str2));
    }

    /**
     * extendedAuthToken must be non-null: both its authToken and its security are read.
     */
    public static SimpleRequest.StringContent getAsString(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.getAsString(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    public static SimpleRequest.MapContent getAsMap(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.getAsMap(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    /**
     * Delegates to the cookie-map overload of getAsJSON. The two overloads are told apart by
     * parameter count and types.
     */
    public static SimpleRequestHelper.JSONContent getAsJSON(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return getAsJSON(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    public static SimpleRequest.StringContent postAsString(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.postAsString(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    public static SimpleRequest.MapContent postAsMap(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        return SecureRequest.postAsMap(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    public static SimpleRequestHelper.JSONContent postAsJSON(String str, Map<String, String> map, String str2, ExtendedAuthToken extendedAuthToken, Map<String, String> map2, boolean z) throws JSONException, IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        // Delegates to the cookie-map overload of postAsJSON.
        return postAsJSON(str, map, makeUpCookies(str2, extendedAuthToken, map2), z, extendedAuthToken.security);
    }

    /**
     * Writes userId and serviceToken into the caller's map and returns that same map. Any existing
     * entries with those keys are overwritten. A null map is replaced by a new HashMap. An
     * unmodifiable map makes put throw UnsupportedOperationException.
     */
    private static Map<String, String> makeUpCookies(String str, ExtendedAuthToken extendedAuthToken, Map<String, String> map) {
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("userId", str);
        map.put("serviceToken", extendedAuthToken.authToken);
        return map;
    }
}
