/*
 * Pairs an auth token with a security value and converts the pair to and from one comma-joined
 * string. build and toPlain create the pair and its text. parse accepts only text that splits into
 * exactly two non-empty parts and returns null otherwise. equals and hashCode compare both fields
 * and tolerate nulls.
 */
package com.norlatix.common.account;

import android.text.TextUtils;

public class ExtendedAuthToken {
    private static final String SP = ",";

    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    public static ExtendedAuthToken build(String authToken, String security) {
        return new ExtendedAuthToken(authToken, security);
    }

    public static ExtendedAuthToken parse(String val) {
        if (TextUtils.isEmpty(val)) {
            return null;
        }
        // For example, "abc,xyz" gives token "abc" and security "xyz", and "abc,x,y" splits into
        // three parts and is rejected; split drops trailing empty strings, so "abc," yields one
        // part.
        String[] vals = val.split(SP);
        if (vals.length != 2 || TextUtils.isEmpty(vals[0]) || TextUtils.isEmpty(vals[1])) {
            return null;
        }
        return new ExtendedAuthToken(vals[0], vals[1]);
    }

    public String toPlain() {
        return authToken + SP + security;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ExtendedAuthToken that = (ExtendedAuthToken) o;

        if (authToken != null ? !authToken.equals(that.authToken) : that.authToken != null)
            return false;
        return security != null ? security.equals(that.security) : that.security == null;
    }

    @Override
    public int hashCode() {
        int result = authToken != null ? authToken.hashCode() : 0;
        result = 31 * result + (security != null ? security.hashCode() : 0);
        return result;
    }
}
