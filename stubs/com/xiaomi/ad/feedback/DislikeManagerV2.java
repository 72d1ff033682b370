// Stand-in for the Xiaomi ad feedback SDK: there is no system ad service here, so the dislike window never
// opens and the listener hears -1 (nothing chosen) at once.
package com.xiaomi.ad.feedback;

import android.content.Context;
import android.os.RemoteException;

public class DislikeManagerV2 {
    public static final int RESULT_NONE = -1;

    private static DislikeManagerV2 sInstance;

    private DislikeManagerV2(Context context) {
    }

    public static synchronized DislikeManagerV2 getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DislikeManagerV2(context);
        }
        return sInstance;
    }

    public void showDislikeWindow(IAdFeedbackListener listener, String packageName, String configKey, String ex) {
        if (listener == null) {
            return;
        }
        try {
            listener.onFinished(RESULT_NONE);
        } catch (RemoteException e) {
            // the listener is local
        }
    }
}
