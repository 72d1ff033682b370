/*
 * Copies a book's media stream into a file in the app cache directory, so it can be played from a
 * local path. setProxySource stores the book id, media and listener, then names the file by an MD5
 * of the book id and the first source's URI. A file that already exists is reported as prepared at
 * once; otherwise a background task copies the stream, reports percent progress and calls the
 * prepared or failed callback. One shared instance from get() holds this state, so each
 * setProxySource call replaces the previous media, listener and file.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evlerio.core.sys.DigestUtils;
import com.evlerio.reader.domain.document.Media;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamProxy {
    private static StreamProxy mSingleton = null;
    long mBookId;
    private String mCachePath;
    private File mFile;
    private StreamProxyListener mListener;
    private Media mMedia;
    private PrepareMediaAsyncTask mTask;
    private final int MAX_CACHE_FILES = 3;

    // Copies the first media source into the cache file, reporting progress.
    private class PrepareMediaAsyncTask extends AsyncTask<Void, Long, Integer> {
        /**
         * The task keeps the file that was current when it was created, so a later setProxySource
         * that replaces mFile does not change which file this task writes or deletes.
         */
        private final File mTaskFile = StreamProxy.this.mFile;

        private void deleteTaskFile() {
            synchronized (this.mTaskFile) {
                if (this.mTaskFile.exists()) {
                    this.mTaskFile.delete();
                }
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The lock is held for the whole copy, so deleteTaskFile, which locks the same file
            // object, waits until the copy has stopped.
            synchronized (this.mTaskFile) {
                FileOutputStream output = null;
                try {
                    // At most one old file is removed here, and only when the cache directory
                    // already holds three or more files.
                    StreamProxy.this.removEarliestModifiedCacheFile();
                    InputStream input = StreamProxy.this.mMedia.getMediaSources()[0].mStream;
                    // Rewinding lets a stream that has been read before be copied from the start;
                    // if reset throws, the catch below returns -1.
                    input.reset();
                    output = new FileOutputStream(this.mTaskFile);
                    byte[] buffer = new byte[1024];
                    long totalRead = 0;
                    // Cancellation is checked once per 1024-byte chunk, so stop() ends the copy at
                    // the next chunk and leaves a partial file for onCancelled to delete.
                    while (!isCancelled()) {
                        long bytesRead = input.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        output.write(buffer, 0, (int) bytesRead);
                        totalRead += bytesRead;
                        // Each update carries the bytes copied so far and the source's declared
                        // length, for example 51200 of 204800.
                        publishProgress(new Long[]{totalRead, (long) StreamProxy.this.mMedia.getMediaSources()[0].mStreamLength});
                    }
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Any exception, including an empty source array, gives -1, which
                    // onPostExecute reports as a failure before deleting the partial file.
                    return -1;
                }
            }
            return 0;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            deleteTaskFile();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // With a listener, success returns early and failure notifies it, then falls through
            // to the delete below. Without a listener, a failure still deletes the file.
            if (StreamProxy.this.mListener != null) {
                if (result.intValue() == 0) {
                    StreamProxy.this.mListener.onLoadingStreamPrepared();
                    return;
                }
                StreamProxy.this.mListener.onLoadingStreamFailed();
            }
            if (result.intValue() != 0) {
                deleteTaskFile();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            float progressRatio;
            if (StreamProxy.this.mListener != null) {
                // With 51200 of 204800 bytes, the ratio is 0.25 and the listener receives 25.
                progressRatio = values[0].longValue() * 1.0f / values[1].longValue();
                StreamProxy.this.mListener.onLoadingStreamProgress((int) (100.0f * progressRatio));
            }
        }
    }

    public interface StreamProxyListener {
        void onLoadingStreamFailed();

        void onLoadingStreamPrepared();

        void onLoadingStreamProgress(int percent);
    }

    public static StreamProxy get() {
        if (mSingleton == null) {
            mSingleton = new StreamProxy();
        }
        return mSingleton;
    }

    public void setProxySource(long bookId, Media media, Context context, StreamProxyListener listener) {
        this.mMedia = media;
        this.mBookId = bookId;
        this.mListener = listener;
        prepareMediaSource(context);
    }

    public String getProxyUri() {
        return this.mFile.getAbsolutePath();
    }

    /**
     * cancel(true) also interrupts the worker thread, and onCancelled then deletes the partial
     * file.
     */
    public void stop() {
        if (this.mTask != null) {
            this.mTask.cancel(true);
        }
    }

    /**
     * Deletes every regular file in the app cache directory, not only the ones this class wrote;
     * before the first setProxySource, mCachePath is unset and nothing happens.
     */
    public void cleanCacheFiles() {
        if (!TextUtils.isEmpty(this.mCachePath)) {
            File[] cacheFiles = new File(this.mCachePath).listFiles();
            for (int i = 0; cacheFiles != null && i < cacheFiles.length; i++) {
                if (cacheFiles[i].exists() && cacheFiles[i].isFile()) {
                    cacheFiles[i].delete();
                }
            }
        }
    }

    private void prepareMediaSource(Context context) {
        this.mCachePath = context.getCacheDir().getAbsolutePath();
        // The long book id is concatenated as decimal digits before the URI, so the same media in
        // the same book always maps to one file name.
        this.mFile = new File(context.getCacheDir(), DigestUtils.sum(this.mBookId + this.mMedia.getMediaSources()[0].mUri, "md5"));
        // An existing file is taken as complete, and the listener is called directly on the
        // calling thread without starting a task.
        if (this.mFile.exists()) {
            this.mListener.onLoadingStreamPrepared();
            return;
        }
        this.mTask = new PrepareMediaAsyncTask();
        this.mTask.execute(new Void[0]);
    }

    private void delateCacheFile() {
        synchronized (this.mFile) {
            if (this.mFile.exists()) {
                this.mFile.delete();
            }
        }
    }

    /**
     * Picks the regular file with the smallest lastModified and deletes it; for times 10, 5 and
     * 20, the file at 5 is removed.
     */
    private void removEarliestModifiedCacheFile() {
        if (!TextUtils.isEmpty(this.mCachePath)) {
            File[] cacheFiles = new File(this.mCachePath).listFiles(new FileFilter() {
                @Override
                public boolean accept(File fn) {
                    return fn.isFile() && !fn.getName().equalsIgnoreCase(".") && !fn.getName().equalsIgnoreCase("..");
                }
            });
            if (cacheFiles.length >= 3) {
                File earliestFile = cacheFiles[0];
                for (int i = 1; i < cacheFiles.length; i++) {
                    if (earliestFile.lastModified() > cacheFiles[i].lastModified()) {
                        earliestFile = cacheFiles[i];
                    }
                }
                earliestFile.delete();
            }
        }
    }
}
