/*
 * Supplies a foreground activity for callers. When nothing is on top, or the top is already a
 * TransparentTopActivity, it starts a TransparentTopActivity. That activity counts its
 * acquisitions, so release finishes it only after its last user is done.
 */
package com.evlerio.einkreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evlerio.reader.DkReader;

public class TopActivityPoolImpl implements TopActivityPool {
    private final Context mContext;

    public TopActivityPoolImpl(final Context context) {
        mContext = context;
    }

    @Override
    public Activity acquire() {
        Activity activity = DkReader.get().getTopActivity();
        // A transparent top activity already there is started again so that its onNewIntent
        // counts this use too (it is singleTop).
        if (activity == null || activity instanceof TransparentTopActivity) {
            Intent intent = new Intent(mContext, TransparentTopActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            // Polls every 50 ms until the reader reports a top activity. There is no timeout, so
            // the calling thread waits until one appears.
            while (true) {
                activity = DkReader.get().getTopActivity();
                if (activity != null) {
                    break;
                }
                SystemClock.sleep(50);
            }
        }
        return activity;
    }

    @Override
    public void release(final Activity activity) {
        // Only transparent activities are finished here; any other activity was already on top and
        // is left alone.
        if (activity instanceof TransparentTopActivity) {
            if (!activity.isFinishing()) {
                ((TransparentTopActivity) activity).finishIfNotUsed();
            }
        }
    }
}
