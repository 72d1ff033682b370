// Stand-in for the Xiaomi push SDK client. There is no push server: registration gives a local id and reports
// it to the app's PushMessageReceiver; deliver() is the stand-in server's way to push a message to the app
// (a broadcast to the app's own package, which its declared PushMessageReceiver receives).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    static final String ACTION_RECEIVE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String EXTRA_KIND = "mipush_kind";
    static final String EXTRA_PAYLOAD = "mipush_payload";
    static final String KIND_MESSAGE = "message";
    static final String KIND_NOTIFICATION_CLICKED = "notification_clicked";
    static final String KIND_COMMAND = "command";

    private static boolean awakeService = true;
    private static volatile String sRegId;
    private static volatile String sAppId;
    private static volatile boolean sPaused = false;

    public static synchronized void registerPush(Context context, String appId, String appKey,
                                                 PushConfiguration configuration) {
        sAppId = appId;
        if (sRegId == null) {
            sRegId = UUID.randomUUID().toString().replace("-", "");
        }
        send(context, KIND_COMMAND, new MiPushCommandMessage(COMMAND_REGISTER, 0, Arrays.asList(sRegId)));
    }

    public static void registerPush(Context context, String appId, String appKey) {
        registerPush(context, appId, appKey, new PushConfiguration());
    }

    public static String getRegId(Context context) {
        return sRegId;
    }

    public static void pausePush(Context context, String category) {
        sPaused = true;
    }

    public static void resumePush(Context context, String category) {
        sPaused = false;
    }

    /**
     * Stand-in server side: pushes a message to the app. Paused push drops it, as the server would hold it.
     */
    public static void deliver(Context context, MiPushMessage message) {
        if (sPaused) {
            return;
        }
        send(context, KIND_MESSAGE, message);
    }

    /**
     * Stand-in server side: reports that the user tapped the notification of a message.
     */
    public static void deliverNotificationClick(Context context, MiPushMessage message) {
        send(context, KIND_NOTIFICATION_CLICKED, message);
    }

    private static void send(Context context, String kind, Serializable payload) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }
}
