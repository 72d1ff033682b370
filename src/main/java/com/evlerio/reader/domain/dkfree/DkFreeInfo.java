/*
 * Holds the companion app's package name and three market-channel string constants grouped under
 * MarketChannel.
 */
package com.evlerio.reader.domain.dkfree;

public class DkFreeInfo {
    public static final String PACKAGE_NAME = "com.evlerio.free";

    public static class MarketChannel {
        public static final String FRONT_END = "dkstore";
        public static final String BANNER = "dk_banner";
        public static final String BLOCKER = "dk_blocker";
    }
}
