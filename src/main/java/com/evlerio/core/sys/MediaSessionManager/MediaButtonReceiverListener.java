/*
 * Callback for media button intents relayed by DkMediaButtonReceiver.
 */
package com.evlerio.core.sys.MediaSessionManager;

import android.content.Context;
import android.content.Intent;

public interface MediaButtonReceiverListener {
    void onMediaButtonReceive(Context context, Intent intent);
}
