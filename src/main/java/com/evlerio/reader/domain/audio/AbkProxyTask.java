/*
 * Describes one chapter served through the local proxy. It holds the chapter URI, whether the file
 * content is block-encoded, a completion callback, a buffer-progress listener and an interrupt
 * flag. AbkResourcesHandler finds a task by key() and uses its encoded flag to pick a stream. The
 * streams poll interrupted() while waiting for the download, so interrupting the task or losing
 * the network ends those waits.
 */
package com.evlerio.reader.domain.audio;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.AbkBook;

import java.io.File;

public class AbkProxyTask {
    final AbkBook.AudioChapterUri audioChapterUri;
    /**
     * Set through Builder.onDone and may be null.
     */
    final Runnable onProxySet;
    /**
     * True makes the handler wrap the file in AbkEncryptedStream, and false makes it use
     * AbkPlainStream.
     */
    final boolean encypted;
    final AbkStreamProxy.ProxyBufferProgress proxyBufferProgress;
    /**
     * Read and written only through the synchronized methods, so a flag set on one thread is seen
     * by another.
     */
    private boolean interrupted;


    private AbkProxyTask(@NonNull AbkBook.AudioChapterUri audioChapterUri, Runnable onProxySet, boolean encypted,
                         AbkStreamProxy.ProxyBufferProgress proxyBufferProgress) {
        this.interrupted = false;
        this.audioChapterUri = audioChapterUri;
        this.onProxySet = onProxySet;
        this.encypted = encypted;
        this.proxyBufferProgress = proxyBufferProgress;
    }

    @Override
    public String toString() {
        return "ProxyTask: " + audioChapterUri.localUri;
    }

    /**
     * The handler looks tasks up by request URI, so this path must match the URI the player
     * requests from the proxy.
     */
    public String key() {
        return audioChapterUri.getPath();
    }

    /**
     * When true, the handler takes the link's size as the full size instead of the local file
     * length.
     */
    public boolean hasAvailableChapterUrl() {
        return audioChapterUri.serialChapterLink != null && !TextUtils.isEmpty(audioChapterUri.serialChapterLink.httpUrl);
    }


    public File createFile() {
        return new File(audioChapterUri.localUri);
    }

    public boolean hasCompleteFile() {
        return audioChapterUri.hasCompleteFile();
    }


    public static class Builder {
        private AbkBook.AudioChapterUri mAudioChapterUri;
        private Runnable mRunnable;
        private boolean mEncypted;
        private AbkStreamProxy.ProxyBufferProgress mProxyBufferProgress;

        public Builder audioChapterUri(AbkBook.AudioChapterUri mAudioChapterUri) {
            this.mAudioChapterUri = mAudioChapterUri;
            return this;
        }

        public Builder onDone(Runnable mRunnable) {
            this.mRunnable = mRunnable;
            return this;
        }

        public Builder encypted(boolean mEncypted) {
            this.mEncypted = mEncypted;
            return this;
        }

        public Builder proxyBufferProgress(AbkStreamProxy.ProxyBufferProgress mProxyBufferProgress) {
            this.mProxyBufferProgress = mProxyBufferProgress;
            return this;
        }

        /**
         * With no chapter URI this returns null instead of throwing. All other settings are
         * optional, and the encoded flag defaults to false.
         */
        public AbkProxyTask build() {
            if (mAudioChapterUri == null) {
                return null;
            }
            return new AbkProxyTask(mAudioChapterUri, mRunnable, mEncypted, mProxyBufferProgress);
        }
    }

    public synchronized boolean interrupted() {
        // Network loss is checked on every call and is not stored, so without interrupt() the
        // result goes back to false once the network returns.
        return interrupted || !NetworkMonitor.get().isNetworkConnected();
    }

    public synchronized void interrupt() {
        // One-way: nothing in this class clears the flag again.
        interrupted = true;
    }
}
