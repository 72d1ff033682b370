// Stand-in for the DangDang reader SDK: its DRM helpers. This stand-in has no device key pair.
package com.dangdang.reader.drm;

public class DrmWrapUtil {
    /**
     * No key pair exists on this device, so no public key is sent.
     */
    public static String getPublicKey() {
        return "";
    }
}
