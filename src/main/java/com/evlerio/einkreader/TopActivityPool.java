/*
 * Hands out an activity for callers to use, and takes it back.
 */
package com.evlerio.einkreader;

import android.app.Activity;

public interface TopActivityPool {
    Activity acquire();

    void release(Activity activity);
}
