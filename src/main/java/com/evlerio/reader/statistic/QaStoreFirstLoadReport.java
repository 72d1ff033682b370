/*
 * Records a store's first-load result and its bucketed load time. Only the load-time item is
 * renamed: its name gets storeName appended, for example "loadTime_" followed by the store name.
 */
package com.evlerio.reader.statistic;

import com.evlerio.core.diagnostic.Report;

public class QaStoreFirstLoadReport extends QaReport {

    public final Report.ReportItem<String> result = new Report.ReportItem<String>("result");

    public final Report.ReportItem<Long> loadTime = new Report.ReportItem<Long>("loadTime",
            new UmengReport.ToRange(500L, 1000L, 2000L, 3000L, 4000L, 5000L));

    /**
     * Defaults to empty, so the item is reported as "loadTime_" if this is never set.
     */
    public String storeName = "";

    @Override
    protected String formatItemName(Report.ReportItem<?> item) {
        if (item == loadTime) {
            return item.getName() + "_" + storeName;
        }
        else {
            return super.formatItemName(item);
        }
    }
}
