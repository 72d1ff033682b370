package com.evlerio.reader.domain.cloud.push;

/**
 * Hears changes of the received push messages (a new message, or the unread count read off).
 */
public interface DkCloudPushListener {
    void onPushMessageCountChanged();
}
