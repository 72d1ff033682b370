/*
 * An invisible activity that counts each acquisition, whether by creation or by a new intent. It
 * finishes once finishIfNotUsed has been called as many times.
 */
package com.evlerio.einkreader;

import android.content.Intent;
import android.os.Bundle;

import com.evlerio.core.app.ManagedActivity;

public class TransparentTopActivity extends ManagedActivity {
    private int mAcquireCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ++mAcquireCount;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ++mAcquireCount;
    }

    public void finishIfNotUsed() {
        --mAcquireCount;
        // Using <= also finishes the activity when extra releases push the count below zero.
        if (mAcquireCount <= 0) {
            finish();
        }
    }
}
