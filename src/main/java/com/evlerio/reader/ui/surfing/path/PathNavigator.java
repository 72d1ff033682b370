/*
 * Handler for one URI path: path() gives the key, navigate opens the page.
 */
package com.evlerio.reader.ui.surfing.path;

import android.net.Uri;

import com.evlerio.core.app.ManagedContext;

public interface PathNavigator {
    String path();

    void navigate(ManagedContext managedContext, Uri uri, boolean smoothly, Runnable nextRunnable);
}
