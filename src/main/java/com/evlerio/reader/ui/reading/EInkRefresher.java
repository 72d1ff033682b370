/*
 * Counts ticks and, on every maxTickCount-th tick, posts a force-refresh broadcast to the main
 * looper with a 500 ms delay. Example: with 3, ticks one and two only count, and tick three resets
 * the count and schedules the broadcast.
 */
package com.evlerio.reader.ui.reading;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.util.MoanProjectUtil;

public class EInkRefresher {

    private int mTickCount = 0;

    public EInkRefresher() {
    }

    public void tick(int maxTickCount) {
        // One specific project and branch skip counting entirely, and a non-positive maximum
        // disables it as well.
        if ("EPD406".equals(MoanProjectUtil.getProjectName()) && "A01".equals(MoanProjectUtil.getProjectBranchName())) {
            return;
        }

        if (maxTickCount <= 0) {
            return;
        }

        mTickCount++;
        if (mTickCount >= maxTickCount) {
            mTickCount = 0;
            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            Intent intent = new Intent("android.eink.force.refresh");
                            ManagedApp.get().sendBroadcast(intent);
                        }
                        , 500);
            } catch (Throwable ignored) {
            }
        }
    }
}
