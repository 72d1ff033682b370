// Stand-in for the comic SDK. There is no comic picture service of its own: a picture request is answered (from a
// worker thread, as the SDK answers) with the picture's address on the app's web API stand-in (the address the
// app's server setting names, DkServerUriConfig): <base>/files/chapter/<comicId>/<chapterId>/<picOrderNum>.png,
// where the server serves a comic chapter's pictures (a 404 there if it has no such picture).
package com.beltevo.sdk;

import android.content.Context;

import com.beltevo.sdk.callback.ChapterPictureCallBack;
import com.evlerio.reader.domain.store.DkServerUriConfig;

import java.io.IOException;

public class EcySdk {
    private static volatile String sSiteId = "";
    private static volatile boolean sInited = false;

    public static void init(Context context, String key) {
        sSiteId = key == null ? "" : key;
        sInited = true;
    }

    public static String getSiteId() {
        return sSiteId;
    }

    public static void getComicChapterPic(final String comicName, final long comicId, final long chapterId,
                                          final int picOrderNum, final ChapterPictureCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!sInited) {
                    callBack.onFail(new IOException("comic SDK not initialised"));
                    return;
                }
                callBack.onSuccess(DkServerUriConfig.get().getBaseUri() + "/files/chapter/" + comicId + "/" + chapterId
                        + "/" + picOrderNum + ".png");
            }
        }, "ecy-sdk").start();
    }
}
