// Stand-in for the cloud SDK: server configuration; the cloud endpoints live under /micloud on the app's web root.
package com.xiaomi.micloudsdk;

import com.evlerio.home.domain.store.HomeServerUriConfig;

/**
 * Stand-in for the cloud SDK's server configuration. The cloud endpoints live on the same web
 * root as the rest of the app's web API (the stand-in server on this machine), under /micloud.
 */
public class CloudConfig {
    public static final String URL_GALLERY_BASE = webRoot() + "/micloud";

    private CloudConfig() {
    }

    private static String webRoot() {
        try {
            String root = HomeServerUriConfig.get().getWebRootUrl();
            if (root != null && root.length() > 0) {
                return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
            }
        } catch (Throwable ignored) {
            // Configuration not ready (e.g. in a plain JVM): fall back to the local server.
        }
        return "http://127.0.0.1:8080";
    }
}
