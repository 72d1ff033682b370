// Stand-in for the DangDang reader SDK: a GET request to its media API whose answer is a JSON object with a status.
package com.dangdang.common.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dangdang.reader.global.DangdangConfig;
import com.dangdang.zframework.network.command.OnCommandListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BasicStringRequest {
    protected final OnCommandListener.NetResult result = new OnCommandListener.NetResult();

    public abstract String getAction();

    public abstract void appendParams(StringBuilder url);

    protected abstract void onRequestSuccess(OnCommandListener.NetResult result, JSONObject obj);

    protected abstract void onRequestFailed(OnCommandListener.NetResult result, JSONObject obj);

    public String getUrl() {
        StringBuilder url = new StringBuilder(DangdangConfig.SERVER_MEDIA_API2_URL);
        url.append("action=").append(getAction());
        appendParams(url);
        return url.toString();
    }

    /**
     * Runs the request on the calling thread; a status code 0 in the answer is success.
     */
    public void request() {
        JSONObject obj = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                obj = JSON.parseObject(out.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            result.setErrorMessage(String.valueOf(e.getMessage()));
        }
        JSONObject status = obj == null ? null : obj.getJSONObject("status");
        if (obj != null && (status == null || status.getIntValue("code") == 0)) {
            onRequestSuccess(result, obj.containsKey("data") ? obj.getJSONObject("data") : obj);
        } else {
            onRequestFailed(result, obj);
        }
    }
}
