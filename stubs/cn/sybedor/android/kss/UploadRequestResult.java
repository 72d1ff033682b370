// Stand-in for the KSS cloud-storage SDK: an upload go-ahead read from the service's JSON.
package cn.sybedor.android.kss;

import cn.sybedor.android.exception.KscException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadRequestResult implements IKssUploadRequestResult {
    private final JSONObject mData;

    private UploadRequestResult(JSONObject data) {
        mData = data;
    }

    public static UploadRequestResult create(String json) throws KscException {
        try {
            return new UploadRequestResult(new JSONObject(json));
        } catch (JSONException e) {
            throw new KscException(KssMaster.ERROR_BAD_RESPONSE, "bad upload request result", e);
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
