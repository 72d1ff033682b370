/*
 * Declares what a reading-statistics screen exposes: its root view, its header, its list content,
 * and a builder for the statistics data view.
 */
package com.evlerio.reader.ui.personal;

import android.view.View;

import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.HeaderView;

public interface IReadingStatisticsView {
    View getView();
    HeaderView getHeaderView();
    DkWebListView getContentView();
    View createReadingStatisticsDataView();
}
