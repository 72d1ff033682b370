// Stand-in for the KSS cloud-storage SDK's download answer: the addresses the file is read from
// and its size.
package cn.sybedor.kss.appmaster;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RequestDownloadParse {
    private final List<String> mUrls = new ArrayList<>();
    private long mFileSize = -1;

    public void parseRequestDownloadInfo(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        JSONObject data = obj.optJSONObject("data") != null ? obj.optJSONObject("data") : obj;
        mFileSize = data.optLong("size", -1);
        JSONArray urls = data.optJSONArray("urls");
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                mUrls.add(urls.getString(i));
            }
        } else if (data.has("url")) {
            mUrls.add(data.getString("url"));
        }
        if (mUrls.isEmpty()) {
            throw new Exception("no download address");
        }
    }

    public List<String> getUrls() {
        return mUrls;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
