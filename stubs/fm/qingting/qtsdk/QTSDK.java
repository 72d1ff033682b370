// Stand-in for the Qingting audio SDK. There is no audio server of its own: the app's web API stand-in (the
// address the app's server setting names, DkServerUriConfig) answers for it. requestProgramUrl asks it
// GET <base>/qtsdk/program_url?program_id=P&chapter_id=C[&access_token=T] and expects
// {"errorno":0,"data":{"editions":[{"bitrate":B,"urls":["..."]}]}} or {"errorno":N,"errormsg":"..."}
// (10013: the chapter must be bought first), so the server keeps the purchase check. Play records are kept in
// memory. Requests run on a worker thread; callbacks come from it.
package fm.qingting.qtsdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.reader.domain.store.DkServerUriConfig;

import fm.qingting.qtsdk.callbacks.QTAuthCallBack;
import fm.qingting.qtsdk.callbacks.QTCallback;
import fm.qingting.qtsdk.entity.Edition;
import fm.qingting.qtsdk.entity.Editions;
import fm.qingting.qtsdk.entity.UserToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QTSDK {
    public static boolean Debug = false;

    private static final int ERROR_NETWORK = -1;
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final List<String> sPlayRecords = new ArrayList<String>();

    private static volatile String sHost;
    private static volatile String sClientId;
    private static volatile String sAuthRedirectUrl;
    private static volatile String sDeviceId;
    private static volatile UserToken sUserToken;

    public static void setHost(String host) {
        sHost = host;
    }

    public static void init(Context context, String clientId) {
        sClientId = clientId;
        if (sDeviceId == null) {
            sDeviceId = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static void setAuthRedirectUrl(String url) {
        sAuthRedirectUrl = url;
    }

    public static String getDeviceId() {
        return sDeviceId == null ? "" : sDeviceId;
    }

    public static void thirdPartLogin(UserToken token, QTAuthCallBack callback) {
        sUserToken = token;
        if (callback != null) {
            callback.onComplete(token);
        }
    }

    public static void clear() {
        sUserToken = null;
    }

    public static void addPlayRecord(int timestamp, int channelId, int programId, long duration, long position,
                                     final QTCallback<Void> callback) {
        synchronized (sPlayRecords) {
            sPlayRecords.add(timestamp + " " + channelId + "/" + programId + " played " + duration + " at " + position);
        }
        if (callback != null) {
            callback.done(null, null);
        }
    }

    public static List<String> getPlayRecords() {
        synchronized (sPlayRecords) {
            return new ArrayList<String>(sPlayRecords);
        }
    }

    public static void requestProgramUrl(final int programId, final int chapterId, final QTCallback<Editions> callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Editions editions = null;
                QTException error = null;
                try {
                    Uri.Builder builder = Uri.parse(DkServerUriConfig.get().getBaseUri() + "/qtsdk/program_url").buildUpon()
                            .appendQueryParameter("program_id", String.valueOf(programId))
                            .appendQueryParameter("chapter_id", String.valueOf(chapterId));
                    UserToken token = sUserToken;
                    if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                        builder.appendQueryParameter("access_token", token.getAccessToken());
                    }
                    JSONObject json = new JSONObject(get(builder.build().toString()));
                    int errorNo = json.optInt("errorno", ERROR_NETWORK);
                    if (errorNo != 0) {
                        error = new QTException(errorNo, json.optString("errormsg"));
                    } else {
                        List<Edition> list = new ArrayList<Edition>();
                        JSONArray array = json.getJSONObject("data").getJSONArray("editions");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            List<String> urls = new ArrayList<String>();
                            JSONArray urlArray = item.optJSONArray("urls");
                            for (int j = 0; urlArray != null && j < urlArray.length(); j++) {
                                urls.add(urlArray.getString(j));
                            }
                            list.add(new Edition(item.optInt("bitrate"), urls));
                        }
                        editions = new Editions(list);
                    }
                } catch (Throwable t) {
                    error = new QTException(ERROR_NETWORK, String.valueOf(t));
                }
                callback.done(editions, error);
            }
        });
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new java.io.IOException("HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
