package com.evlerio.reader.domain.cloud.push;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * The receiver the push SDK delivers to (declared in the manifest); hands everything to PushManager.
 */
public class DkPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        deliver(message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        deliver(message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        PushManager pushManager = PushManager.get();
        if (pushManager == null || !MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
            return;
        }
        List<String> arguments = message.getCommandArguments();
        String regId = arguments != null && !arguments.isEmpty() ? arguments.get(0) : null;
        pushManager.onInit(message.getResultCode(), regId, null);
    }

    private void deliver(MiPushMessage message) {
        PushManager pushManager = PushManager.get();
        if (pushManager != null) {
            pushManager.onReceiveSdkMessage(message);
        }
    }
}
