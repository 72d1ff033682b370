/*
 * E-ink style dialog offering five screen refresh intervals in a fixed order. Items are added in
 * list order, and a click index is mapped back through the same list before it reaches the
 * optional listener.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.os.Build;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ui.general.SpirtContentPresenterFactory;
import com.evlerio.reader.ui.general.SpirtDialogBox;

import java.util.Arrays;
import java.util.List;

public class RefreshIntervalSelectedDialog extends SpirtDialogBox implements SpirtDialogBox.ItemClickListener {
    /**
     * List order matters: onItemClick's index i maps to sRefreshIntervals.get(i), which works only
     * because items are added in this same order.
     */
    private static List<ScreenRefreshInterval> sRefreshIntervals = Arrays.asList(ScreenRefreshInterval.ONE, ScreenRefreshInterval.FIVE, ScreenRefreshInterval.TEN, ScreenRefreshInterval.TWENTY, ScreenRefreshInterval.NONE);
    private RefreshIntervalSelectedListener mListener = null;

    public interface RefreshIntervalSelectedListener {
        void onSeletedInterval(ScreenRefreshInterval screenRefreshInterval);
    }

    public RefreshIntervalSelectedDialog(Context context, RefreshIntervalSelectedListener refreshIntervalSelectedListener) {
        super(context, SpirtContentPresenterFactory.SpirtType.EINK);
        // ORs two flag bits into the decor view's existing visibility, keeping flags that are
        // already set.
        getDecorView().setSystemUiVisibility(getDecorView().getSystemUiVisibility() | 256 | 512);
        // Padding is cleared only on API 28 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            getDecorView().setPadding(0, 0, 0, 0);
        }
        setOnItemClickListener(this);
        this.mListener = refreshIntervalSelectedListener;
        setSubViewLeftPadding(UiUtils.dip2px(getContext(), 23.0f));
        for (ScreenRefreshInterval screenRefreshInterval : sRefreshIntervals) {
            addItem(screenRefreshInterval.getPrefMessage(), screenRefreshInterval);
        }
    }

    @Override
    public void onItemClick(int i) {
        RefreshIntervalSelectedListener refreshIntervalSelectedListener = this.mListener;
        // With no listener, a click is ignored.
        if (refreshIntervalSelectedListener != null) {
            refreshIntervalSelectedListener.onSeletedInterval(sRefreshIntervals.get(i));
        }
    }
}
