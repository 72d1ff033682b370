/*
 * Annotation holding a single report name, visible only within this package.
 */
package com.evlerio.reader.statistic;

@interface ReportConfig {
    String name();
}
