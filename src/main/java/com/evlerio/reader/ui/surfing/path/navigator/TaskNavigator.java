/*
 * Handles the "personal/task" path. Each navigate call builds a new SignInStatusController for the
 * context and passes it to the NavExecutor along with the caller's pushState flag and showTask
 * callback.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.bookshelf.SignInStatusController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class TaskNavigator implements PathNavigator {

    @NonNull
    private final NavExecutor mNavExecutor;

    public TaskNavigator(@NonNull NavExecutor executor) {
        mNavExecutor = executor;
    }

    @Override
    public String path() {
        return "personal/task";
    }

    @Override
    public void navigate(ManagedContext context, Uri uri, boolean pushState, Runnable showTask) {
        // Only the path selects this page; nothing in the uri is consulted.
        SignInStatusController status = new SignInStatusController(context);
        mNavExecutor.showPage(status, pushState, showTask);
    }
}
