package com.evlerio.reader.domain.cloud;

import com.evlerio.core.sys.MainThread;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's daily tasks as the personal pages count them: how many finished tasks the user has
 * not looked at yet, and the news that a missed sign-in was made up.
 */
public class DkUserTaskManager {
    private static DkUserTaskManager sInstance = null;

    public interface UserTaskListener {
        void onUnseenTaskCountChanged(int count);

        void onReSignDone(String message);
    }

    private final CopyOnWriteArrayList<UserTaskListener> mListeners = new CopyOnWriteArrayList<UserTaskListener>();
    private int mUnseenTaskCount = 0;

    public static synchronized DkUserTaskManager get() {
        if (sInstance == null) {
            sInstance = new DkUserTaskManager();
        }
        return sInstance;
    }

    public void addListener(UserTaskListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeListener(UserTaskListener listener) {
        mListeners.remove(listener);
    }

    public int getUnseenTaskCount() {
        return mUnseenTaskCount;
    }

    public void setUnseenTaskCount(final int count) {
        if (mUnseenTaskCount == count) {
            return;
        }
        mUnseenTaskCount = count;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (UserTaskListener listener : mListeners) {
                    listener.onUnseenTaskCountChanged(count);
                }
            }
        });
    }

    public void notifyReSignDone(final String message) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (UserTaskListener listener : mListeners) {
                    listener.onReSignDone(message);
                }
            }
        });
    }
}
