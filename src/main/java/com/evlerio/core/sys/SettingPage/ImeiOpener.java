/*
 * Opens a system settings screen where the user can look up the device IMEI, trying several
 * intents in turn until one starts. openPage picks a strategy by manufacturer, and each strategy
 * chains OpenBehavior subclasses with short-circuit ||, so a later intent is tried only when an
 * earlier one returns false. OpenBehavior builds a blank intent, lets the subclass set its action
 * or component, adds NEW_TASK, and starts it only if the package manager resolves it. The final
 * boolean result is ignored by openPage.
 */
package com.evlerio.core.sys.SettingPage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;

/**
 * 启动系统页面查看自己的imei号
 */
public class ImeiOpener {

    public static void openPage(Context context) {
        // Lowercasing makes the match case-insensitive, so a manufacturer of "OPPO" or "Oppo"
        // takes the OPPO chain.
        if (TextUtils.equals("oppo", Build.MANUFACTURER.toLowerCase())) {
            new OppoStrategy().open(context);
        } else {
            new NormalStrategy().open(context);
        }
    }

    interface Strategy {
        boolean open(Context context);
    }

    private static class NormalStrategy implements Strategy {
        @Override
        public boolean open(Context context) {
            // The device-info settings action is tried first and the IMEI activity only if that
            // fails.
            return new SysImeiActionBehavior().openPage(context)
                    || new NormalImeiBehavior().openPage(context);
        }
    }

    private static class OppoStrategy implements Strategy {
        @Override
        public boolean open(Context context) {
            // On OPPO the settings Status page comes first, then the device-info action, then the
            // IMEI activity.
            return new OppoImeiBehavior().openPage(context)
                    || new SysImeiActionBehavior().openPage(context)
                    || new NormalImeiBehavior().openPage(context);
        }

        private static class OppoImeiBehavior extends OpenBehavior {

            @Override
            public void prepareIntent(Intent intent) {
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.deviceinfo.Status"));
            }
        }
    }

    private abstract static class OpenBehavior {
        boolean openPage(Context context) {
            Intent intent = new Intent();
            prepareIntent(intent);
            // NEW_TASK lets startActivity work even when the context passed in is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An unresolved intent returns false at once, so the strategy moves on to its next
            // behavior. A start that throws is logged and also returns false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR,
                            getClass().getSimpleName(), "activity not found", e);
                }
            }
            return false;
        }

        /**
         * Called on a fresh intent before the flag is added; it must set an action or component,
         * or the intent cannot resolve.
         */
        public abstract void prepareIntent(Intent intent);
    }

    private static class SysImeiActionBehavior extends OpenBehavior {

        @Override
        public void prepareIntent(Intent intent) {
            intent.setAction(Settings.ACTION_DEVICE_INFO_SETTINGS);
        }
    }

    private static class NormalImeiBehavior extends OpenBehavior {

        @Override
        public void prepareIntent(Intent intent) {
            intent.setComponent(new ComponentName("com.android.settings",
                    "com.android.settings.Settings$ImeiInformationActivity"));
        }
    }
}
