/*
 * Same first-load store report as its parent, sent under its own report name.
 */
package com.evlerio.reader.statistic;

import com.evlerio.core.diagnostic.ReportConfig;

@ReportConfig(name = "QA_NVSTORE_FIRSTLOAD")
public class QaNvStoreFirstLoadReport extends QaStoreFirstLoadReport {

}
