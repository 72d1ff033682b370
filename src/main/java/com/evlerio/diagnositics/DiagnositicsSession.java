package com.evlerio.diagnositics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.reader.domain.store.BaseServerUriConfig;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * A network check for the diagnostics page: the connection, the name lookup of the web API host
 * and a request to it. Each finding is reported as a line of text; the end of the run is reported
 * once. Reports arrive on the main thread.
 */
public abstract class DiagnositicsSession {
    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mClosed = false;
    private boolean mOpened = false;
    private volatile Thread mThread;

    public DiagnositicsSession(Context context) {
        mContext = context;
    }

    protected abstract <T> void onSessionProgressUpdate(T newValue);

    protected abstract void onSessionSucceeded();

    public synchronized void open() {
        if (mOpened) {
            return;
        }
        mOpened = true;
        mClosed = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runChecks();
                final Thread owner = Thread.currentThread();
                if (!mClosed && owner == mThread) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!mClosed && owner == mThread) {
                                onSessionSucceeded();
                            }
                        }
                    });
                }
            }
        }, "DiagnositicsSession");
        mThread = thread;
        thread.start();
    }

    public synchronized void close() {
        mClosed = true;
        mOpened = false;
        mThread = null;
    }

    private void report(final String line) {
        final Thread owner = Thread.currentThread();
        if (mClosed || owner != mThread) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mClosed && owner == mThread) {
                    onSessionProgressUpdate(line);
                }
            }
        });
    }

    private void runChecks() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        report("network: " + (info == null ? "none" : info.getTypeName() + (info.isConnected() ? " connected" : " not connected")));
        String root = BaseServerUriConfig.get() == null ? null : BaseServerUriConfig.get().getWebRootUrl();
        if (root == null || root.isEmpty()) {
            report("server: not configured");
            return;
        }
        report("server: " + root);
        try {
            URL url = new URL(root);
            long start = System.currentTimeMillis();
            InetAddress address = InetAddress.getByName(url.getHost());
            report("dns: " + url.getHost() + " -> " + address.getHostAddress() + " (" + (System.currentTimeMillis() - start) + " ms)");
            if (mClosed) {
                return;
            }
            start = System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                int code = conn.getResponseCode();
                report("http: " + code + " (" + (System.currentTimeMillis() - start) + " ms)");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            report("error: " + e);
        }
    }
}
