package com.evlerio.reader.domain.social.message;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.domain.account.AccountManager;

/**
 * Singleton. get() only holds this manager once startup() has run.
 */
public class DkFeedMessagesManager extends DkMessagesManager implements Singleton {

    private static final SingletonWrapper<DkFeedMessagesManager> sWrapper = new SingletonWrapper<DkFeedMessagesManager>();

    // Message action types handled by this manager
    private static final int[] mGeneralMessageTypes = new int[] {
            5,
            10,
            17,
            19,
            18,
            27,
            28
    };

    private DkFeedMessagesManager(Context context, DkMessageLooper looper, AccountManager accountManager) {
        super(context, looper, accountManager, mGeneralMessageTypes, "FeedMessagesCache", 500);
    }

    public static void startup(Context context, DkMessageLooper looper, AccountManager accountManager) {
        sWrapper.set(new DkFeedMessagesManager(context, looper, accountManager));
    }

    public static DkFeedMessagesManager get() {
        return sWrapper.get();
    }
}
