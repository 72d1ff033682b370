/*
 * A PushMonitor whose only active work is registering with the MiPush client and turning notified
 * messages into a navigation intent; the topic, listener, reporting and pause/resume methods do
 * nothing. The constructor triggers registration, which runs only when the app supports push and
 * is in CTA mode. Each incoming message is parsed from its JSON content, and the raw content
 * travels with the parsed result to the intent.
 */
package com.evlerio.reader.domain.cloud.push;

import android.content.Context;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.IntentUtils;
import com.evlerio.reader.domain.store.DkCloudMessageInfo;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushConfiguration;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyFreePushMonitor implements PushMonitor {

    private final Context mContext;

    /**
     * Calls initPushSdk on construction, so mContext must be assigned first and registration
     * starts as soon as the object exists.
     */
    public PrivacyFreePushMonitor(Context context) {
        mContext = context;
        initPushSdk();
    }

    @Override
    public void setMessageListener(PushMessageListener messageListener) {
    }

    @Override
    public List<String> getSubscribeTopic() {
        // A new empty list on every call, since no topics are tracked.
        return new LinkedList<>();
    }

    @Override
    public void subscribeTopic(String topic) {
    }

    @Override
    public void unsubscribeTopic(String topic) {
    }

    @Override
    public void onReceiveMessage(MiPushMessage miPushMessage) {
        onReceiveMessage(miPushMessage.getMessageId(), miPushMessage.getContent(), miPushMessage.isNotified());
    }

    private void onReceiveMessage(String messageId, String content, boolean isNotify) {
        // Stays null when the content is not valid JSON; the exception is swallowed so a notified
        // message still reaches the intent with its raw content.
        DkCloudPushMessage message = null;
        try {
            message = new DkCloudPushMessage(
                messageId, isNotify, DkCloudMessageInfo.fromJson(new JSONObject(content)));
        } catch (JSONException ignored) {
        }
        // Messages that were not shown as notifications are dropped after parsing.
        if (isNotify) {
            IntentUtils.startMessageNavigate(
                    mContext,
                    "com.evlerio.reader.actions.SHOW_PRIVACY_FREE_PROMPT",
                    messageId,
                    content,
                    message);
        }
    }

    @Override
    public void onInited(long resultCode, String regId, String token) {
    }

    @Override
    public void reportMessage(String messageId) {
    }

    @Override
    public void initPushSdk() {
        if (!DkApp.get().supportPush()) {
            return;
        }

        // Outside CTA mode nothing is registered here.
        if (DkApp.get().inCtaMode()) {
            try {
                // The static awakeService field is cleared through reflection before registering;
                // any Throwable is ignored so registration proceeds even if the field is missing.
                Field awakeService = MiPushClient.class.getDeclaredField("awakeService");
                awakeService.setAccessible(true);
                awakeService.set(null, false);
            } catch (Throwable ignored) {
            }

            PushConfiguration config = new PushConfiguration();
            config.setOpenHmsPush(true);
            MiPushClient.registerPush(mContext, DkApp.get().getMiAppId(), DkApp.get().getMiAppKey(), config);
        }
    }

    @Override
    public void pausePush() {

    }

    @Override
    public void resumePush() {

    }

    @Override
    public void reportRegister() {

    }


}
