// Stand-in for the KSS cloud-storage SDK: the service's go-ahead for an upload.
package cn.sybedor.android.kss;

import org.json.JSONObject;

public interface IKssUploadRequestResult {
    boolean isOk();

    JSONObject getData();
}
