/*
 * Feature contract for e-ink reading: request a screen refresh, build a handwriting view from a
 * bitmap and a previous bitmap, and report whether handwritten notes are allowed.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Bitmap;

import com.evlerio.core.app.Feature;

public interface EinkFeature extends Feature {

    /**
     * eink status bar flag
     */
    enum STATUS_BAR_FLAG {
        STATUS_BAR_CAN_USE, STATUS_BAR_CAN_NOR_USE
    }

    // request screen refresh
    void requestRefreshScreen();

    WriteViewInterface createWriteViewView(Bitmap bitmap, Bitmap preBitmap);

    // 墨水屏是否允许手写做笔记
    boolean canHandWritingNote();
}
