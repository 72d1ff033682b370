// Stand-in for the KSS cloud-storage SDK: the service's go-ahead for a download.
package cn.sybedor.android.kss;

import org.json.JSONObject;

public interface IKssDownloadRequestResult {
    boolean isOk();

    JSONObject getData();
}
