/*
 * Reading-feature hooks for the e-ink build. A screen refresh request goes out as a broadcast,
 * handwriting notes are reported as unsupported, and no write view is created.
 */
package com.evlerio.einkreader.feature;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.evlerio.reader.ui.reading.EinkFeature;
import com.evlerio.reader.ui.reading.WriteViewInterface;

public class EinkFeatureImpl implements EinkFeature {
    private static final String TAG = "EinkFeatureImpl";

    private final Context mContext;

    public EinkFeatureImpl(Context context) {
        mContext = context;
    }


    @Override
    public void requestRefreshScreen() {
        Log.v(TAG, "request refresh screen");
        // The intent is sent with no extras and no target package, so every receiver registered
        // for this action gets it.
        Intent intent = new Intent("android.eink.force.refresh");
        mContext.sendBroadcast(intent);
    }

    @Override
    public boolean canHandWritingNote() {
        return false;
    }

    @Override
    public WriteViewInterface createWriteViewView(Bitmap paper, Bitmap ruled) {
        return null;
    }
}
