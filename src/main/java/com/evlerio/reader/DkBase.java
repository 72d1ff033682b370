package com.evlerio.reader;

import android.content.Context;

/**
 * What the shared privacy and environment code needs from either process's application: its
 * context, whether the user confirmed web access, and the device id prefix.
 */
public interface DkBase {
    Context getAttachContext();

    boolean isWebAccessConfirmed();

    String getDeviceIdPrefix();
}
