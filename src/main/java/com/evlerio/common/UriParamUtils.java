/*
 * Collects URL parameters into a map. It reads the query string when there is one and otherwise
 * the fragment, which may hold its own query-like parts.
 */
package com.evlerio.common;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class UriParamUtils {

    public static HashMap<String, String> getParameters(String inputUrl) {

        // Always returns a map, empty for empty input. A parse failure is swallowed and leaves
        // whatever was gathered so far.
        HashMap<String, String> ret = new HashMap<String, String>();

        if (TextUtils.isEmpty(inputUrl)) {
            return ret;
        }

        Uri uri = null;

        try {
            uri = Uri.parse(inputUrl);
            String query = uri.getEncodedQuery();
            if (query != null) {
                fillParameters(uri, ret);
            } else {
                String fragment = uri.getEncodedFragment();
                if (!TextUtils.isEmpty(fragment)) {
                    // A fragment like "a=1?b=2" is read as two query strings, "a=1" then "b=2".
                    // Parts after a second '?' are ignored, and the later part overwrites equal
                    // keys.
                    String parts[] = fragment.split("\\?");
                    Uri uri0 = Uri.parse("?" + parts[0]);
                    Uri uri1 = null;
                    if (parts.length > 1) {
                        uri1 = Uri.parse("?" + parts[1]);
                    }
                    fillParameters(uri0, ret);
                    fillParameters(uri1, ret);
                }
            }
        } catch (Throwable e) {
        }

        return ret;
    }

    private static void fillParameters(Uri uri, HashMap<String, String> ret) {
        if (uri == null) {
            return;
        }
        for (String key : uri.getQueryParameterNames()) {
            // A key repeated within one part keeps only its first value.
            ret.put(key, uri.getQueryParameter(key));
        }
    }

}
