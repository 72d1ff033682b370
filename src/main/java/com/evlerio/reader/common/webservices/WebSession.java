package com.evlerio.reader.common.webservices;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.diagnostic.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * One job against the web: {@link #open()} runs {@link #onSessionTry()} off the main thread (in
 * the config's queue, one session after another, or in parallel), retries it while
 * {@link #onSessionException(Exception, int)} says so, then reports on the main thread through
 * {@link #onSessionSucceeded()} or {@link #onSessionFailed()} and {@link #onSessionClosed()}.
 * HTTP requests made through {@link #execute(HttpRequest)} honour the session's timeouts, the
 * config's cache strategy and the process-wide connection switch.
 */
public abstract class WebSession {
    public enum CacheStrategy {
        /** Neither reads nor writes the cache. */
        DISABLE_CACHE,
        /** Always asks the server, and keeps the answer in the cache. */
        DO_NOT_USE_CACHE,
        /** Answers from the cache while the cached answer is fresh, else asks the server. */
        USE_CACHE_IF_FRESH
    }

    public enum SessionState {
        UNFINISHED,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    public static final int DEFAULT_MAX_RETRY_COUNT = 2;
    public static final int DEFAULT_CONNECT_TIMEOUT = 15 * 1000;
    public static final int DEFAULT_READ_TIMEOUT = 30 * 1000;
    /** How long a cached answer stays fresh when the server gave no max-age. */
    private static final long DEFAULT_FRESH_MILLIS = 5 * 60 * 1000;
    private static final long RETRY_DELAY_MILLIS = 300;

    private static volatile boolean sConnectionEnabled = true;
    private static volatile Logger sLogger = null;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final HashMap<String, ExecutorService> sQueues = new HashMap<>();
    private static final ExecutorService sParallelExecutor = Executors.newCachedThreadPool(newThreadFactory("web-parallel"));
    private static final Object sCacheLock = new Object();

    private final WebSessionConfig mConfig;
    private volatile SessionState mSessionState = SessionState.UNFINISHED;
    private volatile boolean mIsOpened = false;
    private volatile boolean mIsClosed = false;
    private volatile boolean mIsCancelling = false;
    private volatile boolean mDelayed = false;
    private volatile int mTryCount = 0;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private int mConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int mReadTimeout = DEFAULT_READ_TIMEOUT;

    public WebSession() {
        this(new WebSessionConfig.Builder().build());
    }

    public WebSession(WebSessionConfig config) {
        mConfig = config == null ? new WebSessionConfig.Builder().build() : config;
    }

    // ---- the process-wide switches

    /**
     * Turns all web access on or off. While off, every request fails at once with an
     * IOException and no session retries.
     */
    public static void setConnectionEnabled(boolean enabled) {
        sConnectionEnabled = enabled;
    }

    public static boolean isConnectionEnabled() {
        return sConnectionEnabled;
    }

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    // ---- hooks

    protected abstract void onSessionTry() throws Exception;

    protected abstract void onSessionSucceeded();

    protected abstract void onSessionFailed();

    protected void onSessionOpen() {
    }

    protected void onSessionClosed() {
    }

    protected void onSessionCancelled() {
    }

    /**
     * Decides after a failed try whether to try again: yes for network errors (IOException) while
     * the connection switch is on, the session isn't being cancelled and the retries aren't used
     * up.
     *
     * @param e        what the try threw
     * @param tryCount how many tries ran so far
     */
    protected boolean onSessionException(Exception e, int tryCount) {
        if (!sConnectionEnabled || mIsCancelling) {
            return false;
        }
        return e instanceof IOException && tryCount <= mMaxRetryCount;
    }

    // ---- settings and state

    public void setMaxRetryCount(int count) {
        mMaxRetryCount = Math.max(0, count);
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public void setConnectTimeout(int millis) {
        mConnectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        mReadTimeout = millis;
    }

    public WebSessionConfig getConfig() {
        return mConfig;
    }

    public SessionState getSessionState() {
        return mSessionState;
    }

    public boolean getIsClosed() {
        return mIsClosed;
    }

    public boolean isCancelling() {
        return mIsCancelling;
    }

    public boolean isOpened() {
        return mIsOpened;
    }

    /**
     * The cache strategy of this run: the config's delayed one when the session was opened with a
     * delay.
     */
    public CacheStrategy getCacheStrategy() {
        return mDelayed ? mConfig.mDelayCacheStrategy : mConfig.mCacheStrategy;
    }

    // ---- running

    public void open() {
        open(0);
    }

    /**
     * Starts the session after the delay. A session runs once; a second open is ignored.
     */
    public void open(long delayMillis) {
        synchronized (this) {
            if (mIsOpened) {
                return;
            }
            mIsOpened = true;
        }
        mDelayed = delayMillis > 0;
        mSessionState = SessionState.UNFINISHED;
        onSessionOpen();

        final Runnable submit = new Runnable() {
            @Override
            public void run() {
                executorOf(mConfig).execute(new Runnable() {
                    @Override
                    public void run() {
                        runTries();
                    }
                });
            }
        };
        if (delayMillis > 0) {
            sMainHandler.postDelayed(submit, delayMillis);
        } else {
            submit.run();
        }
    }

    /**
     * Cancels the session: a try not yet started won't start, no further retry runs and the
     * session ends with {@link #onSessionCancelled()} instead of a success or failure report.
     */
    public void close() {
        if (mIsClosed) {
            return;
        }
        mIsCancelling = true;
        synchronized (this) {
            notifyAll();
        }
        if (!mIsOpened) {
            mIsOpened = true;
            finish(SessionState.CANCELLED);
        }
    }

    private void runTries() {
        boolean succeeded = false;
        while (!mIsCancelling) {
            try {
                onSessionTry();
                succeeded = true;
                break;
            } catch (Exception e) {
                mTryCount++;
                log(LogLevel.WARNING, "try " + mTryCount + " of " + getClass().getName() + " failed: " + e);
                boolean retry;
                try {
                    retry = onSessionException(e, mTryCount);
                } catch (Throwable t) {
                    retry = false;
                }
                if (!retry || mIsCancelling) {
                    break;
                }
                synchronized (this) {
                    try {
                        wait(RETRY_DELAY_MILLIS * mTryCount);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            } catch (Throwable t) {
                log(LogLevel.ERROR, "session " + getClass().getName() + " broke: " + t);
                break;
            }
        }
        final SessionState state = mIsCancelling ? SessionState.CANCELLED
                : (succeeded ? SessionState.SUCCEEDED : SessionState.FAILED);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                finish(state);
            }
        });
    }

    private void finish(SessionState state) {
        if (mIsClosed) {
            return;
        }
        mSessionState = state;
        try {
            switch (state) {
                case SUCCEEDED:
                    onSessionSucceeded();
                    break;
                case FAILED:
                    onSessionFailed();
                    break;
                default:
                    onSessionCancelled();
                    break;
            }
        } finally {
            mIsClosed = true;
            onSessionClosed();
        }
    }

    private static ExecutorService executorOf(WebSessionConfig config) {
        if (config.mIsParallel) {
            return sParallelExecutor;
        }
        synchronized (sQueues) {
            ExecutorService queue = sQueues.get(config.mQueueName);
            if (queue == null) {
                queue = Executors.newSingleThreadExecutor(newThreadFactory("web-" + config.mQueueName));
                sQueues.put(config.mQueueName, queue);
            }
            return queue;
        }
    }

    private static ThreadFactory newThreadFactory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    // ---- HTTP

    /**
     * Executes the request: answers from the cache when the strategy allows and the cached answer
     * is fresh, else asks the server (and keeps a successful GET answer when the strategy caches).
     *
     * @throws IOException when web access is switched off or the server can't be reached
     */
    public HttpResponse execute(HttpRequest request) throws Exception {
        if (!sConnectionEnabled) {
            throw new IOException("web access is disabled");
        }
        if (mIsCancelling) {
            throw new IOException("session cancelled");
        }
        final CacheStrategy strategy = getCacheStrategy();
        final boolean cacheable = request.method().equals("GET") && request.bodyBytes() == null
                && strategy != CacheStrategy.DISABLE_CACHE;
        final String url = request.fullUrl();
        final File cacheFile = cacheable ? cacheFileOf(request) : null;
        if (cacheFile != null && strategy == CacheStrategy.USE_CACHE_IF_FRESH) {
            final HttpResponse cached = readCache(url, cacheFile);
            if (cached != null) {
                log(LogLevel.INFO, "cache hit " + url);
                return cached;
            }
        }

        final long requestTime = System.currentTimeMillis();
        // As an HTTP client sends it: characters a URL may not hold (spaces, non-ASCII) go percent-encoded.
        final HttpURLConnection connection = (HttpURLConnection) new URL(Uri.encode(url, "%:/?#[]@!$&'()*+,;=")).openConnection();
        connection.setConnectTimeout(mConnectTimeout);
        connection.setReadTimeout(mReadTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        connection.setRequestMethod(request.method());
        for (String[] header : request.headers()) {
            connection.addRequestProperty(header[0], header[1]);
        }
        final byte[] body = request.bodyBytes();
        if (body != null) {
            if (request.getHeader("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", request.data() != null
                        ? "application/octet-stream" : "application/x-www-form-urlencoded; charset=UTF-8");
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        final int code = connection.getResponseCode();
        log(LogLevel.INFO, request.method() + " " + url + " -> " + code);
        InputStream content = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (content == null) {
            content = new ByteArrayInputStream(new byte[0]);
        }
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            content = new GZIPInputStream(content);
        } else {
            content = new BufferedInputStream(content);
        }
        final Map<String, List<String>> headers = new LinkedHashMap<>(connection.getHeaderFields());
        final int length = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? -1 : connection.getContentLength();

        if (cacheFile != null && code == 200) {
            // Reads the whole answer so it can be kept, then hands out the kept bytes.
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(length > 0 ? length : 4096);
            final byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = content.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                content.close();
                connection.disconnect();
            }
            final byte[] data = bytes.toByteArray();
            writeCache(cacheFile, data, freshMillisOf(connection.getHeaderField("Cache-Control")));
            return new HttpResponse(url, code, headers, new ByteArrayInputStream(data), data.length,
                    mTryCount, requestTime, false);
        }
        return new HttpResponse(url, code, headers, content, length, mTryCount, requestTime, false);
    }

    private static long freshMillisOf(String cacheControl) {
        if (cacheControl != null) {
            for (String part : cacheControl.split(",")) {
                part = part.trim().toLowerCase();
                if (part.equals("no-cache") || part.equals("no-store")) {
                    return 0;
                }
                if (part.startsWith("max-age=")) {
                    try {
                        return Long.parseLong(part.substring("max-age=".length()).trim()) * 1000;
                    } catch (NumberFormatException e) {
                        // falls back to the default
                    }
                }
            }
        }
        return DEFAULT_FRESH_MILLIS;
    }

    private static File cacheDirectory() {
        try {
            final ManagedApp app = ManagedApp.get();
            if (app != null && app.getCacheDir() != null) {
                return new File(app.getCacheDir(), "web_sessions");
            }
        } catch (Throwable t) {
            // no application yet
        }
        return new File(System.getProperty("java.io.tmpdir"), "web_sessions");
    }

    private static File cacheFileOf(HttpRequest request) {
        final StringBuilder key = new StringBuilder(request.fullUrl());
        final List<String[]> headers = new ArrayList<>(request.headers());
        for (String[] header : headers) {
            key.append('\n').append(header[0]).append(':').append(header[1]);
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] hash = digest.digest(key.toString().getBytes("UTF-8"));
            final StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDirectory(), name.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private HttpResponse readCache(String url, File file) {
        synchronized (sCacheLock) {
            if (!file.exists()) {
                return null;
            }
            try {
                final DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    final long expires = in.readLong();
                    if (expires < System.currentTimeMillis()) {
                        return null;
                    }
                    final int length = in.readInt();
                    final byte[] data = new byte[length];
                    in.readFully(data);
                    return new HttpResponse(url, 200, null, new ByteArrayInputStream(data), length,
                            mTryCount, System.currentTimeMillis(), true);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }
    }

    private static void writeCache(File file, byte[] data, long freshMillis) {
        synchronized (sCacheLock) {
            try {
                file.getParentFile().mkdirs();
                final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
                try {
                    out.writeLong(System.currentTimeMillis() + freshMillis);
                    out.writeInt(data.length);
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                file.delete();
            }
        }
    }

    private static void log(LogLevel level, String message) {
        final Logger logger = sLogger;
        if (logger != null) {
            try {
                logger.printLine(level, "web", "%s", message);
            } catch (Throwable t) {
                // logging never breaks a session
            }
        }
    }
}
