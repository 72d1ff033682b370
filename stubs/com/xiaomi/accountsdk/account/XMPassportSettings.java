// Stand-in for the Xiaomi account SDK: its global settings (the application context).
package com.xiaomi.accountsdk.account;

import android.content.Context;

public class XMPassportSettings {
    private static volatile Context sContext;

    public static void setApplicationContext(Context context) {
        sContext = context;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
