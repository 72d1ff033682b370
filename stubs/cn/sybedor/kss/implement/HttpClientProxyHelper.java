// Stand-in for the KSS cloud-storage SDK's proxy list: the proxy addresses a transfer may go
// through, tried in order.
package cn.sybedor.kss.implement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpClientProxyHelper {
    private final List<String> mProxies = new ArrayList<>();

    public void init(String[] urls) {
        mProxies.clear();
        if (urls != null) {
            mProxies.addAll(Arrays.asList(urls));
        }
    }

    public List<String> getProxies() {
        return mProxies;
    }
}
