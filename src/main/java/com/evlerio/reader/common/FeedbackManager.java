package com.evlerio.reader.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the number of unread replies to the user's feedback and tells listeners when it changes.
 * The count is kept in preferences, so it survives restarts until the replies are read.
 */
public class FeedbackManager {
    public interface FeedbackListener {
        void onFeedbackMessageCountChanged(int count);
    }

    private static final String PREFS = "feedback";
    private static final String KEY_COUNT = "unread_message_count";
    private static FeedbackManager sInstance;

    private final CopyOnWriteArrayList<FeedbackListener> mListeners = new CopyOnWriteArrayList<>();
    private final SharedPreferences mPrefs;
    private int mMessageCount;

    private FeedbackManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mMessageCount = mPrefs.getInt(KEY_COUNT, 0);
    }

    public static synchronized FeedbackManager get() {
        if (sInstance == null) {
            sInstance = new FeedbackManager(DkApp.get());
        }
        return sInstance;
    }

    public void addListener(FeedbackListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(FeedbackListener listener) {
        mListeners.remove(listener);
    }

    public int getMessageCount() {
        return mMessageCount;
    }

    /** Sets the unread count (e.g. after a query of the feedback service) and notifies on the main thread. */
    public void setMessageCount(int count) {
        final int c = Math.max(0, count);
        if (c == mMessageCount) {
            return;
        }
        mMessageCount = c;
        mPrefs.edit().putInt(KEY_COUNT, c).apply();
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (FeedbackListener l : mListeners) {
                    l.onFeedbackMessageCountChanged(c);
                }
            }
        });
    }

    /** The user has read the replies. */
    public void clearMessageCount() {
        setMessageCount(0);
    }
}
