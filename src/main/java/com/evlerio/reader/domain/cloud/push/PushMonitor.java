/*
 * Contract for platform push integrations: SDK setup, topic subscription, message receipt and
 * reporting, plus a listener that hears received messages, init results, wake-ups and topic
 * command outcomes.
 */
package com.evlerio.reader.domain.cloud.push;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

public interface PushMonitor {

    void setMessageListener(PushMessageListener messageListener);

    List<String> getSubscribeTopic();

    void subscribeTopic(String topic);

    void unsubscribeTopic(String topic);

    void onReceiveMessage(MiPushMessage miPushMessage);

    void reportMessage(String messageId);

    /**
     * 不同的平台有不同的初始化实现，无论是主动拉起推送SDK，还是监听推送SDK的初始化完成通知
     */
    void initPushSdk();

    /**
     * Init outcome from the SDK: result code, registration id and token.
     */
    void onInited(long resultCode, String regId, String token);

    void pausePush();

    void resumePush();

    void reportRegister();

    interface PushMessageListener {
        void onReceiveMessage(DkCloudPushMessage message);

        void onInit(long resultCode, String regId, String token);

        void onWakeUp(MessageWakeupListener.MessageSubType subType, Object param, boolean isWakedUp);

        void onReceiveTopic(String cmd, String topic, boolean success);
    }
}
