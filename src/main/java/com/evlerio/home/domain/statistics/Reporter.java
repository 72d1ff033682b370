package com.evlerio.home.domain.statistics;

import com.evlerio.reader.domain.statistics.DkReporter;

/**
 * The home process's reporter; startup() installs it as the shared singleton.
 */
public class Reporter extends DkReporter {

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
     * UI-init and store events are recorded as every other report.
     */
    @Override
    public void logAppUiInitDone() {
        super.logAppUiInitDone();
    }

    @Override
    public void trackStore(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth) {
        super.trackStore(first, second, third, fourth);
    }
}
