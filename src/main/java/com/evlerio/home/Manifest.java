/*
 * Holds one permission name as a compile-time string constant.
 */
package com.evlerio.home;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.evlerio.einkreader.permission.MIPUSH_RECEIVE";
    }
}
