/*
 * A dictionary that looks nothing up: each search at once reports an empty result, and its
 * engine-install and download-task hooks do nothing.
 */
package com.evlerio.reader.domain.plugins.dict;

import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;

public class PrivacyFreeDict implements BaseDict {
    @Override
    public void searchWord(String word, OnSearchDone onSearchDone) {
        // The new result keeps success false and null info fields, so the caller sees a failed
        // lookup, delivered synchronously on the calling thread.
        WordSearchResult result = new WordSearchResult();
        onSearchDone.onResult(result);
    }

    @Override
    public void asyncInstallEngine() {

    }

    @Override
    public void asyncReInstallEngine(Runnable finish) {

    }

    @Override
    public void onTaskRunning(DownloadCenterTask task) {

    }

    @Override
    public void onTaskStatusChanged(DownloadCenterTask task) {

    }
}
