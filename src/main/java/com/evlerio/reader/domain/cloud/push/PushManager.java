package com.evlerio.reader.domain.cloud.push;

import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.domain.store.DkCloudMessageInfo;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app side of the push SDK: keeps the registration id and hands received messages and wake-ups on to
 * the cloud push listeners (DkPushManager). A subclass installs the shared instance (see HomePushManager).
 */
public class PushManager implements Singleton, PushMonitor.PushMessageListener {
    protected static final SingletonWrapper<PushManager> sWrapper = new SingletonWrapper<PushManager>();

    private volatile String mRegId = null;

    protected PushManager() {
    }

    /**
     * Until a subclass installs its instance, a plain one is installed, so that the registration id can be
     * asked for (and messages delivered) in every process.
     */
    public static PushManager get() {
        synchronized (sWrapper) {
            if (sWrapper.get() == null) {
                sWrapper.set(new PushManager());
            }
            return sWrapper.get();
        }
    }

    /**
     * The id the push SDK gave this device, or null before registration succeeded.
     */
    public String getRegId() {
        return mRegId;
    }

    /**
     * A message as the SDK hands it over: its content is the cloud message in JSON. Content that is no
     * JSON still arrives, with an empty title and content.
     */
    public void onReceiveSdkMessage(MiPushMessage miPushMessage) {
        if (miPushMessage == null) {
            return;
        }
        DkCloudMessageInfo info = null;
        try {
            if (!TextUtils.isEmpty(miPushMessage.getContent())) {
                info = DkCloudMessageInfo.fromJson(new JSONObject(miPushMessage.getContent()));
            }
        } catch (JSONException e) {
            Debugger.get().printLine(LogLevel.WARNING, "push", "push content is no JSON: " + miPushMessage.getMessageId());
        }
        onReceiveMessage(new DkCloudPushMessage(miPushMessage.getMessageId(), miPushMessage.isNotified(), info));
    }

    @Override
    public void onReceiveMessage(DkCloudPushMessage message) {
        DkPushManager.get().onReceiveMessage(message);
    }

    @Override
    public void onInit(long resultCode, String regId, String token) {
        // 0 is the SDK's success code; a failed registration keeps the previous id.
        if (resultCode == 0 && !TextUtils.isEmpty(regId)) {
            mRegId = regId;
        }
        Debugger.get().printLine(LogLevel.INFO, "push", "push registered: " + resultCode);
    }

    @Override
    public void onWakeUp(MessageWakeupListener.MessageSubType subType, Object param, boolean isWakedUp) {
        DkPushManager.get().onWakeUp(subType, param, isWakedUp);
    }

    @Override
    public void onReceiveTopic(String cmd, String topic, boolean success) {
        Debugger.get().printLine(LogLevel.INFO, "push", cmd + " " + topic + ": " + success);
    }
}
