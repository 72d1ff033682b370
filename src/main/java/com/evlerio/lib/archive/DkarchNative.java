/*
 * Loads the native dkarch library once, when this class is initialized.
 */
package com.evlerio.lib.archive;

abstract class DkarchNative {
    static {
        System.loadLibrary("dkarch");
    }
}
