/*
 * Singleton message manager for comment, reply, on-top, vote and idea messages. It passes its
 * fixed type list, a cache name and the number 500 to DkMessagesManager, which does the work.
 * startup() creates the instance and stores it in a SingletonWrapper, and get() returns that
 * stored instance.
 */
package com.evlerio.reader.domain.social.message;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.domain.account.AccountManager;

public class DkFeedMessagesManager extends DkMessagesManager implements Singleton {

    /**
     * Holds the single instance that startup() creates and get() hands out.
     */
    private static final SingletonWrapper<DkFeedMessagesManager> sWrapper = new SingletonWrapper<DkFeedMessagesManager>();

    // Message action types handled by this manager
    private static final int[] mGeneralMessageTypes = new int[] {
            DkMessage.MESSAGE_TYPE_COMMENT_REPLY,
            DkMessage.MESSAGE_TYPE_COMMENT_REPLY_OF_REPLY,
            DkMessage.MESSAGE_TYPE_ALL_REPLY,
            DkMessage.MESSAGE_TYPE_ALL_ON_TOP,
            DkMessage.MESSAGE_TYPE_ALL_VOTE,
            DkMessage.MESSAGE_TYPE_IDEA_REPLY,
            DkMessage.MESSAGE_TYPE_IDEA_LIKE
    };

    private DkFeedMessagesManager(Context context, DkMessageLooper looper, AccountManager accountManager) {
        // The type array decides which message types this manager handles. The literal 500 is
        // passed through as given.
        super(context, looper, accountManager, mGeneralMessageTypes, "FeedMessagesCache", 500);
    }

    /**
     * Call this before get(). Calling it again stores a new instance through the wrapper.
     */
    public static void startup(Context context, DkMessageLooper looper, AccountManager accountManager) {
        sWrapper.set(new DkFeedMessagesManager(context, looper, accountManager));
    }

    public static DkFeedMessagesManager get() {
        return sWrapper.get();
    }
}
