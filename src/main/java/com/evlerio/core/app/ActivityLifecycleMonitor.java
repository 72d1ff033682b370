package com.evlerio.core.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Told of the lifecycle of every activity of the application, see
 * {@link ManagedApp#addActivityLifecycleMonitor(ActivityLifecycleMonitor)}.
 */
public interface ActivityLifecycleMonitor {
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
