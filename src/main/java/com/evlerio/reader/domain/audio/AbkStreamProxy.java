/*
 * Downloads audio chapters to local files in queued background jobs, and registers each task with
 * the request handler of a local HTTP server whose base URL getPrefix() returns. onStart must run
 * first; it creates that server with one handler for every path. Callers submit work through
 * startProxyForPreload, which adds to the running set, or startProxyForPlay, which empties that
 * set and cancels queued jobs so only the new task keeps downloading. A download job stops once
 * its task leaves the running set. Jobs report percent progress through a main-looper handler,
 * which passes it to the single listener whose path matches the task key.
 */
package com.evlerio.reader.domain.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.InputException;
import com.evlerio.core.io.OutputException;
import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.OutputProgress;
import com.evlerio.core.net.http.HttpConfig;
import com.evlerio.core.net.http.HttpUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.NamedValue;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.http.HttpServer;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.document.AudioText;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.protocol.HttpRequestHandlerRegistry;

public class AbkStreamProxy implements AudioHttpProxy {

    private static final String LOCAL_HOST = "127.0.0.1";
    private static final int LOCAL_PORT = 9191;
    private static final String TAG = "abk";
    private static AbkStreamProxy mSingleton;
    /**
     * Futures of queued download jobs; startProxyTask adds entries, and they are removed only when
     * startProxyForPlay cancels and clears them all.
     */
    private List<Future<?>> mQueueingTaskList = new ArrayList<>();
    /**
     * Tasks allowed to keep downloading; a job's interrupter reports interrupted as soon as its
     * task is no longer in this queue.
     */
    private ConcurrentLinkedQueue<AbkProxyTask> mRunningAbkProxyTasks = new ConcurrentLinkedQueue<>();
    private HttpServer mHttpServer;
    /**
     * Set by onStart and cleared by onStop, so repeated onStart calls do not create a second
     * server while one is up.
     */
    private boolean mProxying = false;
    private final AbkResourcesHandler mResourcesHandler = new AbkResourcesHandler();
    private final BufferProgressSynchronizer mBufferProgressSynchronizer = new BufferProgressSynchronizer();

    private AbkStreamProxy() {
    }

    @Override
    public void onStart() {
        if (mProxying) {
            return;
        }
        mProxying = true;
        mHttpServer = new HttpServer(LOCAL_PORT);
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The "*" pattern sends every request path on the port to mResourcesHandler.
        registry.register("*", mResourcesHandler);
        // Requests are handled on a pool of five scheduled threads.
        mHttpServer.startup(Executors.newScheduledThreadPool(5), null, null, null, registry, null, null);
        return;
    }

    @Override
    public void addAudioText(AudioText[] audioTexts, long durationMillis) {

    }

    /**
     * 预加载 放入队列 单个章节下载
     */
    public synchronized void startProxyForPreload(@NonNull AbkProxyTask abkProxyTask) {
        // Preloading adds to the running set without removing anything, so earlier tasks keep
        // their permission to download.
        mRunningAbkProxyTasks.add(abkProxyTask);
        startProxyTask(abkProxyTask);
    }

    /**
     * 立即播放 ，移除之前加入的加载任务，立即执行当前任务。
     */
    public synchronized void startProxyForPlay(@NonNull AbkProxyTask abkProxyTask) {
        // Emptying the running set makes the interrupter of every earlier download report true,
        // which stops jobs already in progress; cancelling the futures below drops the jobs still
        // waiting.
        mRunningAbkProxyTasks.clear();
        mRunningAbkProxyTasks.add(abkProxyTask);

        for (Future future : mQueueingTaskList) {
            future.cancel(true);
        }
        mQueueingTaskList.clear();

        startProxyTask(abkProxyTask);
    }

    /**
     * Sets the task's listener if it has one, then either queues a download job or, for a complete
     * file or unusable URL, registers the task and reports 100 at once; readiness reaches the
     * caller through onProxySet.
     */
    private synchronized void startProxyTask(@NonNull final AbkProxyTask abkProxyTask) {
        AbkBook.AudioChapterUri link = abkProxyTask.audioChapterUri;

        if (abkProxyTask.proxyBufferProgress != null) {
            // Only one listener is held; a non-null one replaces the previous one, so progress
            // from older tasks is dropped unless their key matches the new listener's path.
            mBufferProgressSynchronizer.setProxyBufferProgress(abkProxyTask.proxyBufferProgress);
        }

        Debugger.get().printLine(LogLevel.INFO, TAG, "start proxy task " + abkProxyTask.audioChapterUri.getPath());

        if (abkProxyTask.hasAvailableChapterUrl() && !abkProxyTask.hasCompleteFile()) {
            mQueueingTaskList.add(PooledThread.runInQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again when the queued job runs, because the file may have become
                        // complete while the job waited; in that case it acts like the immediate
                        // path at the end of this method.
                        if (abkProxyTask.hasCompleteFile()) {
                            mResourcesHandler.addTask(abkProxyTask);
                            mBufferProgressSynchronizer.sync(abkProxyTask.key(), 100);
                            if (abkProxyTask.onProxySet != null) {
                                abkProxyTask.onProxySet.run();
                            }
                            return;
                        }

                        final String httpUrl = abkProxyTask.audioChapterUri.serialChapterLink.httpUrl;
                        final HttpConfig config = new HttpConfig();
                        config.interrupter(new OutputInterrupter() {
                            @Override
                            public boolean interrupted() {
                                // True once this task is no longer in the running set, for example
                                // after startProxyForPlay replaced it.
                                return !mRunningAbkProxyTasks.contains(abkProxyTask);
                            }
                        });
                        config.outputProgress(new OutputProgress() {
                            @Override
                            public void progress(int i) {
                                // At 100 percent, a file written under a ".temp" name is moved to
                                // its final name (ch1.mp3.temp becomes ch1.mp3), and localUri is
                                // updated before progress is synced.
                                if (i == 100) {
                                    File file = new File(link.localUri);
                                    if (file.getAbsolutePath().contains(".temp")) {
                                        link.localUri = link.localUri.replace(".temp", "");
                                        file.renameTo(new File(link.localUri));
                                        // The player may ask for the file under its final name too.
                                        mResourcesHandler.addTask(abkProxyTask);
                                    }
                                }
                                mBufferProgressSynchronizer.sync(abkProxyTask.key(), i);
                            }
                        });

                        Throwable t = null;

                        // Declared outside the retry loop, so a length read on one attempt is kept
                        // for later attempts.
                        long contentLength = -1, saved;
                        HttpURLConnection connection;

                        //////////////////////////////////////
                        // Download, retrying up to maxRetryCount times.
                        //////////////////////////////////////
                        for (int i = 0; i <= config.maxRetryCount; i++) {

                            // The loop runs maxRetryCount + 1 times (3 attempts when maxRetryCount
                            // is 2), and each attempt opens a fresh connection.
                            connection = null;

                            try {
                                connection = (HttpURLConnection) (new URL(httpUrl).openConnection());
                                connection.setConnectTimeout(config.connectTimeout);
                                connection.setReadTimeout(config.readTimeout);

                                if (config.headers != null && !config.headers.isEmpty()) {
                                    for (NamedValue<String> pair : config.headers) {
                                        connection.addRequestProperty(pair.getName(), pair.getValue());
                                    }
                                }

                                connection.connect();

                                final int responseCode = connection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    ////////////////////////////////
                                    // Content-Length
                                    ////////////////////////////////

                                    if (contentLength < 0) {
                                        // The header length is used only with no content encoding
                                        // or with identity, since a compressed body's
                                        // Content-Length differs from the bytes written; a zero or
                                        // missing length leaves it at -1.
                                        if ((TextUtils.isEmpty(connection.getContentEncoding()) || TextUtils.equals(connection.getContentEncoding(), "identity"))) {
                                            if (connection.getContentLength() > 0) {
                                                contentLength = connection.getContentLength();
                                            }
                                        }
                                    }

                                    ////////////////////////////////
                                    // Check diff
                                    ////////////////////////////////

                                    if (contentLength > 0) {
                                        // With a known length, size is set and the task is
                                        // registered and announced before the body is read, so the
                                        // handler knows the chapter while it is still downloading.
                                        abkProxyTask.audioChapterUri.serialChapterLink.size = contentLength;
                                        mResourcesHandler.addTask(abkProxyTask);
                                        if (abkProxyTask.onProxySet != null) {
                                            abkProxyTask.onProxySet.run();
                                        }
                                        File file = abkProxyTask.createFile();
                                        // An existing file of exactly the expected length is kept
                                        // and the body is not read again; a file of any other
                                        // length is rewritten from the start.
                                        if (file.length() != contentLength) {
                                            file.getParentFile().mkdirs();
                                            file.createNewFile();
                                            DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
                                            HttpUtils.saveDataToStream(connection, stream, config);
                                        }
                                    } else {
                                        // Without a known length, the whole body is saved first,
                                        // and only then is size set from the bytes written and the
                                        // task registered and announced.
                                        File file = abkProxyTask.createFile();
                                        file.getParentFile().mkdirs();
                                        file.createNewFile();
                                        DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
                                        saved = HttpUtils.saveDataToStream(connection, stream, config);
                                        abkProxyTask.audioChapterUri.serialChapterLink.size = (int) saved;
                                        mResourcesHandler.addTask(abkProxyTask);
                                        if (abkProxyTask.onProxySet != null) {
                                            abkProxyTask.onProxySet.run();
                                        }
                                    }
                                    // A 200 response ends the job after that attempt, whichever
                                    // branch ran.
                                    return;
                                } else {
                                    // Any other status is recorded and the next attempt is made;
                                    // after the last attempt it is thrown below.
                                    t = new InputException(String.format("unexpected http response code: %d", responseCode));
                                }
                            } catch (OutputException e) {
                                // OutputException is not retried; it goes straight to the outer
                                // catch.
                                throw e;
                            } catch (IOException e) {
                                // Other I/O errors are remembered and the next attempt is made.
                                t = e;
                            } finally {
                                // Each attempt disconnects its own connection, including after a
                                // successful save.
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        }

                        //////////////////////////////////////
                        // Error
                        //////////////////////////////////////

                        if (t != null) {
                            // Reached only when no attempt returned; t holds the last attempt's
                            // error.
                            throw t;
                        }
                    } catch (Throwable t) {
                        // Every failure, OutputException included, interrupts the task and is
                        // logged instead of propagating out of the queued job.
                        abkProxyTask.interrupt();
                        Debugger.get().printThrowable(LogLevel.ERROR, TAG, "downloading files", t);
                    }
                }
            }));
        } else {
            // The file is already complete or there is no usable chapter URL, so the task is
            // registered and reported at 100 percent without any download.
            Debugger.get().printLine(LogLevel.INFO, TAG, "full file or invalid chapter url");
            mResourcesHandler.addTask(abkProxyTask);
            mBufferProgressSynchronizer.sync(abkProxyTask.key(), 100);
            if (abkProxyTask.onProxySet != null) {
                abkProxyTask.onProxySet.run();
            }
        }
    }

    @Override
    public void onStop() {
        if (mProxying) {
            mProxying = false;
        }
        // With the server shut down and mProxying cleared, a later onStart builds a new HttpServer
        // on the same port.
        if (mHttpServer != null) {
            mHttpServer.shutdownNow();
        }
    }

    /**
     * Moves progress onto the main looper; each message carries a task key and a percent, and
     * reaches the listener only if the key matches.
     */
    private static class BufferProgressSynchronizer extends Handler {

        private ProxyBufferProgress mProxyBufferProgress;


        public BufferProgressSynchronizer() {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // calls sync.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            String key = msg.getData().getString("key");
            final int progress = msg.getData().getInt("progress");
            // Messages are dropped when the key is empty, no listener is set, or the listener's
            // path differs from the key; the listener is read at delivery time, not when sync was
            // called.
            boolean post = !TextUtils.isEmpty(key);
            if (post && mProxyBufferProgress != null) {
                post = TextUtils.equals(mProxyBufferProgress.getPath(), key);
                if (post) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            mProxyBufferProgress.progress(progress);
                        }
                    });
                }
            }
        }

        public void setProxyBufferProgress(ProxyBufferProgress proxyBufferProgress) {
            mProxyBufferProgress = proxyBufferProgress;
        }

        /**
         * Called from download jobs and from startProxyTask; the message is queued to the main
         * looper instead of calling the listener directly.
         */
        public void sync(String key, int progress) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putInt("progress", progress);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Created on the first call and returned on every later call.
     */
    public static AbkStreamProxy get() {
        if (mSingleton == null) {
            mSingleton = new AbkStreamProxy();
        }
        return mSingleton;
    }

    @Override
    public String getPrefix() {
        return "http://" + LOCAL_HOST + ":" + LOCAL_PORT;
    }

    /**
     * 每次添加文件到代理之前，都应该设置一个对象来监听该文件的下载进度
     */
    public interface ProxyBufferProgress {



        /**
         * 获取当前监听文件的路径
         */
        String getPath();

        /**
         * 返回当前的缓冲结果
         */
        void progress(int progress);

    }

}
