package com.evlerio.reader.statistic;

/**
 * Base of the quality reports (launch time, store first load, web service answers).
 */
public class QaReport extends UmengReport {
}
