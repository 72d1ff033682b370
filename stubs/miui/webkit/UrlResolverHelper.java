// Stand-in for the device ROM's web URL helper (miui.webkit): the ROM's list of its vendor's own
// hosts is not on this host, so the list is empty and no host is counted as one.
package miui.webkit;

import java.util.Collections;
import java.util.Set;

public class UrlResolverHelper {
    private static final Set<String> VENDOR_HOSTS = Collections.emptySet();

    private UrlResolverHelper() {
    }

    public static boolean isMiHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase();
        for (String vendor : VENDOR_HOSTS) {
            if (h.equals(vendor) || h.endsWith("." + vendor)) {
                return true;
            }
        }
        return false;
    }
}
