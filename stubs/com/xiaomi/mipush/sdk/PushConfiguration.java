// Stand-in for the Xiaomi push SDK: registration options.
package com.xiaomi.mipush.sdk;

public class PushConfiguration {
    private boolean mOpenHmsPush = false;

    public void setOpenHmsPush(boolean open) {
        mOpenHmsPush = open;
    }

    public boolean getOpenHmsPush() {
        return mOpenHmsPush;
    }
}
