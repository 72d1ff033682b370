// Stand-in for the comic SDK. There is no comic picture service here: each picture request fails (from a
// worker thread, as the SDK answers), so the reader shows the chapter's own pictures or its error page.
package com.beltevo.sdk;

import android.content.Context;

import com.beltevo.sdk.callback.ChapterPictureCallBack;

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
                callBack.onFail(new IOException(sInited
                        ? "no comic picture service for " + comicId + "/" + chapterId + "/" + picOrderNum
                        : "comic SDK not initialised"));
            }
        }, "ecy-sdk").start();
    }
}
