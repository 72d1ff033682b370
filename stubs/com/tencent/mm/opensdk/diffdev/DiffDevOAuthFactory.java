// Stand-in for the WeChat open SDK: QR sign-in on another device. The code comes from the web API
// stand-in (the app's configured web server): GET <web root>/wx/qrauth?appid=&scope=&noncestr=
// &timestamp=&signature= (the signature the server issued) answers {code, uuid, qrcode}; the image
// shown is a QR code of qrcode, the address the phone side opens (with account=<WeChat user>) to
// confirm. GET <web root>/wx/qrauth/poll?uuid= answers code 1 while waiting, 0 with the sign-in
// code once confirmed, 2 once the code expired. Listeners are called on the main thread.
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiffDevOAuthFactory {
    private static final long POLL_MILLIS = 500;

    public static IDiffDevOAuth getDiffDevOAuth() {
        return new QrAuth();
    }

    private static class QrAuth implements IDiffDevOAuth {
        private final List<OAuthListener> mListeners = new CopyOnWriteArrayList<>();
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private volatile Thread mThread;

        @Override
        public boolean auth(String appId, String scope, String nonceStr, String timestamp, String signature, OAuthListener listener) {
            if (mThread != null) {
                return false;
            }
            mListeners.add(listener);
            final String url = DkServerUriConfig.get().getWebRootUrl() + "/wx/qrauth";
            final String query = new Uri.Builder().appendQueryParameter("appid", appId).appendQueryParameter("scope", scope)
                    .appendQueryParameter("noncestr", nonceStr).appendQueryParameter("timestamp", timestamp)
                    .appendQueryParameter("signature", signature).build().getEncodedQuery();
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    authorize(url, query);
                }
            });
            mThread.setDaemon(true);
            mThread.start();
            return true;
        }

        private void authorize(String url, String query) {
            Thread self = Thread.currentThread();
            try {
                JSONObject qr = get(url + "?" + query);
                if (qr.optInt("code", -1) != 0) {
                    report(self, OAuthErrCode.WechatAuth_Err_NormalErr, null);
                    return;
                }
                final String address = qr.getString("qrcode");
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                QRCodeUtils.createQRCode(address, 270).compress(Bitmap.CompressFormat.PNG, 100, png);
                final byte[] image = png.toByteArray();
                post(self, new Runnable() {
                    @Override
                    public void run() {
                        for (OAuthListener l : mListeners) {
                            l.onAuthGotQrcode(address, image);
                        }
                    }
                });
                while (true) {
                    Thread.sleep(POLL_MILLIS);
                    JSONObject state = get(url + "/poll?uuid=" + Uri.encode(qr.getString("uuid")));
                    int code = state.optInt("code", -1);
                    if (code == 0) {
                        report(self, OAuthErrCode.WechatAuth_Err_OK, state.getString("auth_code"));
                        return;
                    } else if (code != 1) {
                        report(self, OAuthErrCode.WechatAuth_Err_Timeout, null);
                        return;
                    }
                }
            } catch (InterruptedException e) {
                // stopped
            } catch (Exception e) {
                report(self, OAuthErrCode.WechatAuth_Err_NetworkErr, null);
            }
        }

        private void report(Thread self, final OAuthErrCode err, final String authCode) {
            post(self, new Runnable() {
                @Override
                public void run() {
                    mThread = null;
                    for (OAuthListener l : mListeners) {
                        if (err == OAuthErrCode.WechatAuth_Err_OK) {
                            l.onQrcodeScanned();
                        }
                        l.onAuthFinish(err, authCode);
                    }
                }
            });
        }

        /**
         * Runs on the main thread unless this sign-in was stopped meanwhile.
         */
        private void post(final Thread self, final Runnable r) {
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    if (mThread == self) {
                        r.run();
                    }
                }
            });
        }

        private static JSONObject get(String url) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    out.write(b, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                c.disconnect();
            }
        }

        @Override
        public boolean stopAuth() {
            Thread thread = mThread;
            mThread = null;
            if (thread == null) {
                return false;
            }
            thread.interrupt();
            return true;
        }

        @Override
        public void removeAllListeners() {
            mListeners.clear();
        }
    }
}
