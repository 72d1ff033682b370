/*
 * Holds string constants for a tracking package name and two config keys, the second ending in
 * staging. The private constructor prevents instantiation.
 */
package com.evlerio.reader.domain.ad;

public final class AdTrackConstant {
    public static final String TRACK_PACKAGE_NAME = "com.miui.systemAdSolution";

    public static final String TRACK_CONFIG_KEY = "systemadsolution_commonadevents";
    public static final String TRACK_TEST_CONFIG_KEY = "systemadsolution_commonadeventsstaging";

    private AdTrackConstant() { }
}
