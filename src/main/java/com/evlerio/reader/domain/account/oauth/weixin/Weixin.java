package com.evlerio.reader.domain.account.oauth.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evlerio.reader.DkApp;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * The WeChat app as this program uses it: sign-in requests, shares and the API handle the WeChat
 * entry activities answer through. Before privacy consent it is disabled and reports WeChat as
 * absent.
 */
public class Weixin {
    /**
     * The WeChat open-platform app id of this program (not part of the sources).
     */
    public static final String APP_ID = "YOUR_WX_APP_ID";
    private static volatile Boolean sInstalled = null;

    private final boolean mEnabled;

    Weixin(boolean enabled) {
        mEnabled = enabled;
    }

    public IWXAPI createWxApi(int checkSignature) {
        if (!mEnabled) {
            return null;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(DkApp.get(), APP_ID, checkSignature != 0);
        api.registerApp(APP_ID);
        return api;
    }

    /**
     * Forgets the cached install state, so the next query looks again.
     */
    public void resetInstalledStatus() {
        sInstalled = null;
    }

    public boolean isWeiXinInstalled(Context context) {
        if (!mEnabled) {
            return false;
        }
        Boolean installed = sInstalled;
        if (installed == null) {
            IWXAPI api = createWxApi(0);
            installed = api != null && api.isWXAppInstalled();
            sInstalled = installed;
        }
        return installed;
    }

    public boolean isWeiXinPaySupported(Context context) {
        if (!isWeiXinInstalled(context)) {
            return false;
        }
        IWXAPI api = createWxApi(0);
        return api != null && api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public boolean isSupportShareWeiXinFriends(Context context) {
        if (!isWeiXinInstalled(context)) {
            return false;
        }
        IWXAPI api = createWxApi(0);
        return api != null && api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT;
    }

    /**
     * Asks WeChat for a sign-in code; the answer reaches WXEntryActivity and then
     * AccountManager.onWxLoginResponse.
     */
    public boolean login() {
        IWXAPI api = createWxApi(0);
        if (api == null) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "reader_login_" + System.currentTimeMillis();
        return api.sendReq(req);
    }

    /**
     * Shares a web page (or, when asLink is false, the picture with the text) to a chat or to the
     * timeline.
     */
    public boolean share(String title, String description, String url, Bitmap bitmap, boolean asLink, boolean timeline) {
        IWXAPI api = createWxApi(0);
        if (api == null) {
            return false;
        }
        WXMediaMessage message;
        if (asLink && !TextUtils.isEmpty(url)) {
            message = new WXMediaMessage(new WXWebpageObject(url));
        } else if (bitmap != null) {
            message = new WXMediaMessage(new com.tencent.mm.opensdk.modelmsg.WXImageObject(bitmap));
        } else {
            message = new WXMediaMessage(new WXTextObject(description));
        }
        message.title = title;
        message.description = description;
        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 120, Math.max(1, bitmap.getHeight() * 120 / Math.max(1, bitmap.getWidth())), true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
            message.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = message;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }

    public boolean send2Friend(String title, String text) {
        IWXAPI api = createWxApi(0);
        if (api == null) {
            return false;
        }
        WXMediaMessage message = new WXMediaMessage(new WXTextObject(text));
        message.title = title;
        message.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "text" + System.currentTimeMillis();
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }
}
