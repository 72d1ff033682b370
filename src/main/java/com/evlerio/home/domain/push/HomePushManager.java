/*
 * Installs a HomePushManager instance into the inherited sWrapper holder whenever startup is
 * called.
 */
package com.evlerio.home.domain.push;

import com.evlerio.reader.domain.cloud.push.PushManager;

public class HomePushManager extends PushManager {
    public static void startup() {
        sWrapper.set(new HomePushManager());;
    }
}
