/*
 * Records a web request's result code, a bucketed response time and a business code. The report is
 * submitted only while the network is connected and web access is enabled.
 */
package com.evlerio.reader.statistic;

import android.net.Uri;

import com.evlerio.core.diagnostic.Report;
import com.evlerio.core.diagnostic.ReportConfig;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.common.network.NetworkMonitor;

@ReportConfig(name = "QA_WEBSERVICE")
public class QaWebServiceReport extends QaReport {

    public final Report.ReportItem<String> rCode = new Report.ReportItem<String>("rCode");

    public final Report.ReportItem<Long> rTime = new Report.ReportItem<Long>("rTime",
            new UmengReport.ToRange(10L, 50L, 100L, 200L, 500L, 1000L));

    public final Report.ReportItem<String> biCode = new Report.ReportItem<String>("biCode");

    public Uri uri;

    /**
     * A code that is already set is kept, so only the first exception for a request is recorded.
     */
    public void setResponseException(Throwable t) {
        if (rCode.hasValue()) {
            return;
        }
        // Unwraps nested RuntimeExceptions until it reaches one that is not a RuntimeException or
        // has no cause, then stores that exception's simple class name. For example, a
        // RuntimeException wrapping an IOException gives "IOException".
        Throwable body = t;
        while (body instanceof RuntimeException && body.getCause() != null) {
            body = body.getCause();
        }
        rCode.setValue(body.getClass().getSimpleName());
    }

    @Override
    protected void finish() {
        // When offline or when web access is disabled, the report is dropped rather than
        // submitted.
        if (!NetworkMonitor.get().isNetworkConnected()
                || !BaseEnv.get().isWebAccessEnabled()) {
            return;
        }
        super.finish();
    }
}
