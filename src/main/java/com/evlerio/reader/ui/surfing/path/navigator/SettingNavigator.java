/*
 * Resolves the "personal/settings" path by creating a fresh PersonalSettingsController and asking
 * the injected NavExecutor to show it, forwarding pushState and showTask as given.
 */
package com.evlerio.reader.ui.surfing.path.navigator;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ui.personal.PersonalSettingsController;
import com.evlerio.reader.ui.surfing.path.NavExecutor;
import com.evlerio.reader.ui.surfing.path.PathNavigator;

public class SettingNavigator implements PathNavigator {

    @NonNull
    private final NavExecutor mNavExecutor;

    public SettingNavigator(@NonNull NavExecutor executor) {
        mNavExecutor = executor;
    }

    @Override
    public String path() {
        return "personal/settings";
    }

    @Override
    public void navigate(ManagedContext context, Uri uri, boolean pushState, Runnable showTask) {
        // A new controller is built on each call and the uri is ignored, so query parameters do
        // not change which page appears.
        PersonalSettingsController setting = new PersonalSettingsController(context);
        mNavExecutor.showPage(setting, pushState, showTask);
    }
}
