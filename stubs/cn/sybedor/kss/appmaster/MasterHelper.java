// Stand-in for the KSS cloud-storage SDK's master helper: reads the transfer proxies of an answer.
package cn.sybedor.kss.appmaster;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterHelper {
    /**
     * The proxy addresses of a {"stat":"OK","proxies":[...]} answer; none when stat is not OK.
     */
    public static String[] parseKssProxiesInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (!"OK".equals(obj.optString("stat"))) {
                return new String[0];
            }
            JSONArray proxies = obj.optJSONArray("proxies");
            if (proxies == null) {
                return new String[0];
            }
            String[] urls = new String[proxies.length()];
            for (int i = 0; i < urls.length; i++) {
                Object item = proxies.get(i);
                urls[i] = item instanceof JSONObject ? ((JSONObject) item).optString("url") : String.valueOf(item);
            }
            return urls;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
