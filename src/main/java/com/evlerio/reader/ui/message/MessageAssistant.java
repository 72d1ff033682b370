package com.evlerio.reader.ui.message;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.cloud.push.DkPushManager;
import com.evlerio.reader.domain.social.message.DkFeedMessagesManager;
import com.evlerio.reader.domain.social.message.DkMessagesManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message box count shown on the personal pages: unread feed messages plus unread push
 * messages. Listeners hear it whenever the unread feed count changes.
 */
public class MessageAssistant implements DkMessagesManager.UnreadMessageCountListener {

    public interface MessageListener {
        void onMessageCountUpdate(int count);
    }

    private static MessageAssistant sInstance;
    private final CopyOnWriteArrayList<MessageListener> mListeners = new CopyOnWriteArrayList<>();

    private MessageAssistant() {
        DkFeedMessagesManager.get().addUnreadMessageCountListener(this);
    }

    public static synchronized MessageAssistant get() {
        if (sInstance == null) {
            sInstance = new MessageAssistant();
        }
        return sInstance;
    }

    public int getMessageBoxCount() {
        int feed = DkFeedMessagesManager.get().getLocalUnreadCount();
        int push = DkPushManager.get() == null ? 0 : DkPushManager.get().getUnreadMessageCount();
        return Math.max(0, feed) + Math.max(0, push);
    }

    public void addMessageListener(MessageListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onUnreadMessageCountChanged() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                int count = getMessageBoxCount();
                for (MessageListener listener : mListeners) {
                    listener.onMessageCountUpdate(count);
                }
            }
        });
    }
}
