/*
 * Requests the DRM certificate for a media item and reports the outcome to a Handler. On success
 * it posts what=4097, with the certificate set on the result and a Bundle holding authorityInfo
 * and ddTTS; on failure it posts what=4098. The URL parameters come from appendParams, and the
 * action name comes from getAction.
 */
package com.dangdang.reader.crequest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.dangdang.common.request.BasicStringRequest;
import com.dangdang.reader.drm.DrmWrapUtil;
import com.dangdang.zframework.network.command.OnCommandListener;
import com.dangdang.zframework.utils.StringUtil;

public class GetPublishedCertificateRequest extends BasicStringRequest {
    private String pid;
    private String ref;
    private int isFull;
    private Handler handler;

    public GetPublishedCertificateRequest(String pid, String ref, int isFull, Handler handler) {
        this.pid = pid;
        this.ref = ref;
        this.isFull = isFull;
        this.handler = handler;
    }

    @Override
    protected void onRequestSuccess(OnCommandListener.NetResult result, JSONObject obj) {
        Message msg = Message.obtain();
        String certificate = obj.getString("certificate");
        String authorityInfo = obj.getString("authorityInfo");
        // getBooleanValue returns a primitive, so a missing ddTTS reads as false.
        boolean ddTTS = obj.getBooleanValue("ddTTS");
        msg.what = 4097;
        this.result.setResult(certificate);
        msg.obj = this.result;
        Bundle b = new Bundle();
        // authorityInfo is put only when present, so receivers must handle its absence from the
        // Bundle.
        if (authorityInfo != null) {
            b.putString("authorityInfo", authorityInfo);
        }
		b.putBoolean("ddTTS", ddTTS);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    @Override
    protected void onRequestFailed(OnCommandListener.NetResult result, JSONObject obj) {
        Message msg = Message.obtain();
        msg.what = 4098;
        msg.obj = this.result;
        handler.sendMessage(msg);
    }

    @Override
    public void appendParams(StringBuilder url) {
        // refAction is omitted when ref is null or empty. For example, an empty ref with pid 7 and
        // isFull 1 yields &mediaId=7&isFull=1&key=...&deviceType=Android.
        if (!StringUtil.isEmpty(ref)) {
            url.append("&refAction=");
            url.append(ref);
        }
        url.append("&mediaId=");
        url.append(pid);
        url.append("&isFull=");
        url.append(isFull);
        url.append("&key=");
        url.append(DrmWrapUtil.getPublicKey());
        url.append("&deviceType=");
        url.append("Android");
    }

    @Override
    public String getAction() {
        return "getPublishedCertificate";
    }
}
