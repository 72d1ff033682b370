/*
 * Callbacks that a PluginManager fires through its notify methods as an install starts,
 * progresses, succeeds, fails or is cancelled.
 */
package com.evlerio.reader.domain.plugins;

public interface PluginInstallListener {
        void onStartInstall();

        void onInstalling(float progress);

        void onInstalled();

        void onInstallFailed();

        void onInstallCanceled();
    }
