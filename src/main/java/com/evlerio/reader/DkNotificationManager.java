/*
 * Wraps the system notification service in an app-wide instance that posts notifications only when
 * a boolean resource enables them. startup builds the instance and stores it, and get returns it,
 * so startup has to run first.
 */
package com.evlerio.reader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.readercore.R;

public class DkNotificationManager implements Singleton {
    private static final SingletonWrapper<DkNotificationManager> sWrapper = new SingletonWrapper<>();
    private boolean mUseSystemNotification = true;
    private final Context mContext;
    private final NotificationManager mNotificationManager;

    private DkNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The resource value replaces the field's default of true, so that default never takes
        // effect.
        mUseSystemNotification = context.getResources().getBoolean(R.bool.eink_reading__reading_notification__flag);
    }

    public static void startup(Context context) {
        sWrapper.set(new DkNotificationManager(context));
    }

    public static DkNotificationManager get() {
        return sWrapper.get();
    }

    /**
     * Cancelling is not gated by the flag, so it runs even when posting is turned off.
     */
    public void cancel(String tag, int id) {
        mNotificationManager.cancel(tag, id);
    }

    public void notify(String tag, int id, Notification notification) {
        // Any exception thrown while posting is ignored, so a failed notify never reaches the
        // caller.
        try {
            if (mUseSystemNotification) {
                mNotificationManager.notify(tag, id, notification);
            }
        } catch (Exception e) {

        }
    }
}
