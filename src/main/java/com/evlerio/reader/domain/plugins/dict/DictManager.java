/*
 * Holds one process-wide dictionary backend and forwards install, search and download-task events
 * to it. startup must run before get. The constructor picks IcibaDict if privacy is already
 * agreed; otherwise it uses PrivacyFreeDict and registers for the agreement callback, which later
 * swaps in IcibaDict. Calls made before that swap go to the privacy-free backend.
 */
package com.evlerio.reader.domain.plugins.dict;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;

import java.io.File;

public class DictManager implements Singleton, BaseDict, PrivacyManager.PrivacyAgreedListener {
    private static final String FOLDER_NAME = "iciba";
    /**
     * Both paths are built once at class load from ReaderEnv's plugins directory, so ReaderEnv
     * must be ready before this class is first touched.
     */
    public static final String DIC_FILE_PATH = ReaderEnv.get().getPluginsDirectory() +
            File.separator + FOLDER_NAME + File.separator + "dict";
    public static final String VOICE_FILE_PATH = ReaderEnv.get().getPluginsDirectory() +
            File.separator + FOLDER_NAME + File.separator + "voice/viki.amr";

    private static final SingletonWrapper<DictManager> sWrapper = new SingletonWrapper<>();

    public static void startup(Context context, PrivacyManager privacy) {
        sWrapper.set(new DictManager(context, privacy));
    }

    public static DictManager get() {
        return sWrapper.get();
    }

    private Context mContext;
    private BaseDict mBaseDict;

    private DictManager(Context context, PrivacyManager privacy) {
        mContext = context;
        if (privacy.isPrivacyAgreed()) {
            mBaseDict = new IcibaDict(mContext);
        } else {
            // Until the privacy agreement is accepted, use a dictionary that does not touch user data
            mBaseDict = new PrivacyFreeDict();
            privacy.addOnPrivacyAgreedListener(this);
        }
    }

    /**
     * Install and reinstall are synchronized on this instance so they do not overlap each other;
     * searchWord and the task callbacks take no lock.
     */
    public synchronized void asyncInstallEngine() {
        mBaseDict.asyncInstallEngine();
    }

    public synchronized void asyncReInstallEngine(Runnable done) {
        mBaseDict.asyncReInstallEngine(done);
    }

    @Override
    public void searchWord(final String text, final OnSearchDone onSearchDone) {
        mBaseDict.searchWord(text, onSearchDone);
    }

    public void onTaskRunning(DownloadCenterTask task) {
        mBaseDict.onTaskRunning(task);
    }

    public void onTaskStatusChanged(DownloadCenterTask task) {
        mBaseDict.onTaskStatusChanged(task);
    }

    @Override
    public void onPrivacyAgreed() {
        // IcibaDict is built on PooledThread's queue named privacy, so the swap happens after this
        // callback returns and mBaseDict keeps the privacy-free backend until then.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                mBaseDict = new IcibaDict(mContext);
            }
        }, "privacy");
    }

    public class VoiceResult {
        public int status;
        public String word;
        public String voiceUrl;
        public String voiceData;

        /**
         * True when either a URL or inline data is present; null and empty strings both count as
         * absent.
         */
        public boolean hasVoice() {
            return !TextUtils.isEmpty(voiceUrl) || !TextUtils.isEmpty(voiceData);
        }

    }
}
