// Stand-in for the KSS cloud-storage SDK: a download go-ahead read from the service's JSON.
package cn.sybedor.android.kss;

import cn.sybedor.android.exception.KscException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRequestResult implements IKssDownloadRequestResult {
    private final JSONObject mData;

    private DownloadRequestResult(JSONObject data) {
        mData = data;
    }

    public static DownloadRequestResult create(String json) throws KscException {
        try {
            return new DownloadRequestResult(new JSONObject(json));
        } catch (JSONException e) {
            throw new KscException(KssMaster.ERROR_BAD_RESPONSE, "bad download request result", e);
        }
    }

    @Override
    public boolean isOk() {
        return "OK".equals(mData.optString("stat"));
    }

    @Override
    public JSONObject getData() {
        return mData;
    }
}
