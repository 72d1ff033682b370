package com.evlerio.reader.domain.cloud.push;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.social.message.DkMessage;
import com.evlerio.reader.domain.social.message.DkMessagesManager;
import com.evlerio.reader.domain.social.message.DkSystemMessagesManager;
import com.evlerio.reader.domain.statistics.DkReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the received push messages (newest first) and their unread count, and tells the cloud push
 * listeners and the wake-up listeners of each arrival. Listeners are called on the main thread.
 */
public class DkPushManager {
    private static final int PAGE_SIZE = 20;
    private static DkPushManager sInstance;

    private final LinkedList<DkCloudPushMessage> mMessages = new LinkedList<DkCloudPushMessage>();
    private final CopyOnWriteArrayList<DkCloudPushListener> mListeners = new CopyOnWriteArrayList<DkCloudPushListener>();
    private final HashMap<MessageWakeupListener.MessageSubType, CopyOnWriteArrayList<MessageWakeupListener>> mWakeupListeners =
            new HashMap<MessageWakeupListener.MessageSubType, CopyOnWriteArrayList<MessageWakeupListener>>();

    private DkPushManager() {
    }

    public static synchronized DkPushManager get() {
        if (sInstance == null) {
            sInstance = new DkPushManager();
        }
        return sInstance;
    }

    public void addMessageListener(DkCloudPushListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMessageListener(DkCloudPushListener listener) {
        mListeners.remove(listener);
    }

    public void addWakeupListener(MessageWakeupListener.MessageSubType subType, MessageWakeupListener listener) {
        synchronized (mWakeupListeners) {
            CopyOnWriteArrayList<MessageWakeupListener> listeners = mWakeupListeners.get(subType);
            if (listeners == null) {
                listeners = new CopyOnWriteArrayList<MessageWakeupListener>();
                mWakeupListeners.put(subType, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeWakeupListener(MessageWakeupListener.MessageSubType subType, MessageWakeupListener listener) {
        synchronized (mWakeupListeners) {
            CopyOnWriteArrayList<MessageWakeupListener> listeners = mWakeupListeners.get(subType);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    void onReceiveMessage(DkCloudPushMessage message) {
        if (message == null) {
            return;
        }
        synchronized (mMessages) {
            // The same push delivered twice is kept once.
            for (DkCloudPushMessage old : mMessages) {
                if (old.getMessageId() != null && old.getMessageId().equals(message.getMessageId())) {
                    return;
                }
            }
            mMessages.addFirst(message);
        }
        notifyCountChanged();
    }

    void onWakeUp(final MessageWakeupListener.MessageSubType subType, final Object param, final boolean isWakedUp) {
        final List<MessageWakeupListener> listeners;
        synchronized (mWakeupListeners) {
            CopyOnWriteArrayList<MessageWakeupListener> list = mWakeupListeners.get(subType);
            listeners = list == null ? new ArrayList<MessageWakeupListener>() : new ArrayList<MessageWakeupListener>(list);
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (MessageWakeupListener listener : listeners) {
                    listener.onWakeup(subType, param, isWakedUp);
                }
            }
        });
    }

    public int getUnreadMessageCount() {
        int count = 0;
        synchronized (mMessages) {
            for (DkCloudPushMessage message : mMessages) {
                if (!message.isRead()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void markMessageRead() {
        boolean changed = false;
        synchronized (mMessages) {
            for (DkCloudPushMessage message : mMessages) {
                if (!message.isRead()) {
                    message.setRead(true);
                    changed = true;
                }
            }
        }
        if (changed) {
            notifyCountChanged();
        }
    }

    public void reportMessageClick(DkCloudPushMessage message) {
        if (message == null) {
            return;
        }
        DkReporter.get().logAutoEvent("push", "click", message.getMessageId());
    }

    /**
     * One page of the received push messages, newest first: those received before lastPushMessageTime
     * (all of them when it is 0). System messages are not part of the push list, so systemMessageIndex
     * only passes through.
     */
    public void getReceivedMessages(int systemMessageIndex, long lastPushMessageTime, final MessagesQueryListener listener) {
        final ArrayList<DkSystemMessage> page = new ArrayList<DkSystemMessage>();
        boolean hasMore = false;
        synchronized (mMessages) {
            for (DkCloudPushMessage message : mMessages) {
                if (lastPushMessageTime != 0 && message.getReceivedDate().getTime() >= lastPushMessageTime) {
                    continue;
                }
                if (page.size() == PAGE_SIZE) {
                    hasMore = true;
                    break;
                }
                page.add(new DkSystemMessage(message));
            }
        }
        final boolean more = hasMore;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                listener.onQueryOk(page.toArray(new DkSystemMessage[0]), more);
            }
        });
    }

    /**
     * Push messages are dropped here; system messages among them are removed through their manager.
     */
    public void deleteMessages(List<DkSystemMessage> messages, final DkMessagesManager.MessagesDeleteListener listener) {
        final ArrayList<DkMessage> systemMessages = new ArrayList<DkMessage>();
        synchronized (mMessages) {
            for (DkSystemMessage message : messages) {
                if (message.mPushMessage != null) {
                    mMessages.remove(message.mPushMessage);
                } else if (message.mSystemMessage != null) {
                    systemMessages.add(message.mSystemMessage);
                }
            }
        }
        notifyCountChanged();
        if (!systemMessages.isEmpty() && DkSystemMessagesManager.get() != null) {
            DkSystemMessagesManager.get().removeMessages(systemMessages, listener);
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDeleteOk();
                }
            }
        });
    }

    private void notifyCountChanged() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DkCloudPushListener listener : mListeners) {
                    listener.onPushMessageCountChanged();
                }
            }
        });
    }
}
