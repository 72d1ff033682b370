/*
 * Dictionary plugin contract: look up a word with a completion callback, and install or reinstall
 * its engine asynchronously. As a DownloadCenterListener, it also follows the status and progress
 * of download tasks.
 */
package com.evlerio.reader.domain.plugins.dict;

import com.evlerio.reader.domain.downloadcenter.DownloadCenterListener;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;

public interface BaseDict extends DownloadCenterListener {

    interface OnSearchVoiceResult {
        void onResult(DictManager.VoiceResult result);
    }

    void searchWord(final String word, final OnSearchDone onSearchDone);

    void asyncInstallEngine();

    void asyncReInstallEngine(Runnable callback);

    @Override
    void onTaskStatusChanged(DownloadCenterTask task);

    @Override
    void onTaskRunning(DownloadCenterTask task);
}
