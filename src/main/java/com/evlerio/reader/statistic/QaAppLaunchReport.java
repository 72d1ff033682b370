/*
 * Collects app-launch timings as a QA report. bgInitTime and launchTime are bucketed into
 * millisecond ranges, and the launch item is reported under a name suffixed with the destination.
 * setDest() has to run before setReadyToSee(), because the latter records only when its target
 * matches dest. finish() submits nothing until a launch time has been set.
 */
package com.evlerio.reader.statistic;

import android.text.TextUtils;

import com.evlerio.core.diagnostic.Report;

@com.evlerio.core.diagnostic.ReportConfig(name = "QA_APP_LAUNCH")
public class QaAppLaunchReport extends QaReport {

    public final Report.ReportItem<Long> bgInitTime = new Report.ReportItem<Long>("bgInitTime",
            new UmengReport.ToRange(100L, 300L, 500L, 800L, 1000L, 1500L, 2000L));

    public final Report.ReportItem<Long> launchTime = new Report.ReportItem<Long>("launchTime",
            new UmengReport.ToRange(1000L, 2000L, 3000L, 4000L, 5000L, 6000L));

    public boolean freshInstall = false;

    public String dest = null;
    public long bgInitStart;
    public long bgInitEnd;
    public long dlgStart;
    public long dlgEnd;
    public long newbieStart;
    public long newbieEnd;
    public long dlgTime;
    public long newbieTime;

    /**
     * The first non-null target wins, and later calls are ignored, so the destination cannot
     * change after it is chosen.
     */
    public void setDest(String target) {
        if (dest != null) {
            return;
        }
        dest = target;
    }

    /**
     * A null or different target returns early, so launchTime stays unset and finish() skips
     * submission.
     */
    public void setReadyToSee(String target) {
        if (!TextUtils.equals(dest, target)) {
            return;
        }
        // Dialog and newbie time are excluded from the inherited elapsed time. For example, 4500 −
        // 800 − 700 gives 3000 ms, which lands in the 3000 bucket.
        launchTime.setValue(elapsedMillis - dlgTime - newbieTime);
    }

    @Override
    protected void finish() {
        if (!launchTime.hasValue()) {
            return;
        }
        super.finish();
    }

    @Override
    protected String formatItemName(Report.ReportItem<?> item) {
        if (item == launchTime) {
            return item.getName() + "_" + dest;
        }
        else {
            return super.formatItemName(item);
        }
    }

}
