package com.evlerio.home.domain.statistics;

import com.evlerio.reader.statistic.BaseReporter;

/**
 * Stats reporter whose tracking hooks do nothing; startup() installs it as the shared singleton.
 */
public class Reporter extends BaseReporter {

    public static void startup() {

        // A failing constructor is printed and swallowed, so startup never throws and mSingleton
        // keeps its previous value.
        try {
            mSingleton = new Reporter();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty, so UI-init and store events are dropped by this reporter.
     */
    @Override
    public void logAppUiInitDone() {

    }

    @Override
    public void trackStore(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth) {

    }
}
