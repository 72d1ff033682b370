// Stand-in for the Xiaomi push SDK: the app's receiver of pushed messages and command results. The stand-in
// delivers by a broadcast to the app's own package (see MiPushClient).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || !MiPushClient.ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String kind = intent.getStringExtra(MiPushClient.EXTRA_KIND);
        if (MiPushClient.KIND_COMMAND.equals(kind)) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_PAYLOAD);
            if (command == null) {
                return;
            }
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
            return;
        }
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_PAYLOAD);
        if (message == null) {
            return;
        }
        if (MiPushClient.KIND_NOTIFICATION_CLICKED.equals(kind)) {
            onNotificationMessageClicked(context, message);
        } else if (message.isNotified()) {
            onNotificationMessageArrived(context, message);
        } else {
            onReceivePassThroughMessage(context, message);
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
