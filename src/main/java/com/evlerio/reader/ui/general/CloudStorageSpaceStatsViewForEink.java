package com.evlerio.reader.ui.general;

import android.content.Context;
import android.util.AttributeSet;

import com.evlerio.reader.ui.personal.CloudStorageSpaceStatsView;

/**
 * The cloud storage's used and free space, in the e-ink lists.
 */
public class CloudStorageSpaceStatsViewForEink extends CloudStorageSpaceStatsView {
    public CloudStorageSpaceStatsViewForEink(Context context) {
        super(context);
    }

    public CloudStorageSpaceStatsViewForEink(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
