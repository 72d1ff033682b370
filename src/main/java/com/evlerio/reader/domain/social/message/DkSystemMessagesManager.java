/*
 * Process-wide message manager limited to MESSAGE_TYPE_SYSTEM messages, built on
 * DkMessagesManager. startup creates the single instance and stores it in a SingletonWrapper; get
 * returns what that wrapper holds, so startup has to run before callers use get.
 */
package com.evlerio.reader.domain.social.message;

import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.reader.domain.account.AccountManager;

public class DkSystemMessagesManager extends DkMessagesManager implements Singleton {
    /**
     * The type filter handed to the base manager has one entry, so this manager deals only with
     * system messages.
     */
    private static final int[] mSystemMessageTypes = new int[]{DkMessage.MESSAGE_TYPE_SYSTEM};
    private static final SingletonWrapper<DkSystemMessagesManager> sWrapper = new SingletonWrapper<>();

    private DkSystemMessagesManager(Context context, DkMessageLooper messageLooper, AccountManager accountManager) {
        // The base class receives the system-type filter, the "SystemMessagesCache" name and the
        // size argument 500.
        super(context, messageLooper, accountManager, mSystemMessageTypes, "SystemMessagesCache", 500);
    }

    public static void startup(Context context, DkMessageLooper messageLooper, AccountManager accountManager) {
        sWrapper.set(new DkSystemMessagesManager(context, messageLooper, accountManager));
    }

    public static DkSystemMessagesManager get() {
        return sWrapper.get();
    }
}
