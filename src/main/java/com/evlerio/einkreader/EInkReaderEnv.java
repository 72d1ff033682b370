/*
 * Answers device questions from the build model string, read once when the class loads.
 */
package com.evlerio.einkreader;

import android.os.Build;

public class EInkReaderEnv {

    private static final String BUILD_MODE = Build.MODEL;

    public static boolean supportPalmRejection() {
        return isMiReaderPro();
    }

    public static boolean isMiReaderPro() {
        return BUILD_MODE.contains("MiEvleRioReaderPro");
    }
}
