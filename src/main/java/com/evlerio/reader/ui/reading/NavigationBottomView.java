/*
 * Base layout for an entry in the reading screen's bottom navigation bar that tracks book transfer
 * progress. It holds the reading feature and the download action that subclasses use for their
 * label and visibility logic.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.reader.domain.bookshelf.LocalBookshelf;

public abstract class NavigationBottomView extends LinearLayout implements LocalBookshelf.OnBookTransferInProgressListener {

    /**
     * Set through setReadingFeature; subclasses treat null as "not ready" and skip updates.
     */
    protected ReadingFeature mReadingFeature;
    /**
     * Action that subclasses run when their download label is tapped; it may be null.
     */
    protected Runnable mDownLoadRunnable;

    public NavigationBottomView(@NonNull Context context) {
        super(context);
    }

    public NavigationBottomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBottomView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReadingFeature(ReadingFeature feature) {
        this.mReadingFeature = feature;
    }

    public void setDownLoadRunnable(Runnable downLoadRunnable) {
        mDownLoadRunnable = downLoadRunnable;
    }

    public abstract void setLabelTextColor(int color);

    public abstract void updateView();
}
