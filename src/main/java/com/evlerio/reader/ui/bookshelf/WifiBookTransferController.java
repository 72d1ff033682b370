package com.evlerio.reader.ui.bookshelf;

import android.os.Environment;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.Bookshelf;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * The Wi-Fi book transfer page: while it is shown a small web server runs on this device
 * (WifiTransferHttpServer); a book file posted to its address is saved under Books/ on the
 * device's storage and put on the shelf. Subclasses show the address (refreshWifiState) and the
 * transfer state (refreshProgress). On the phone shelf it drops down as a menu; the e-ink page
 * replaces the content with its own layout.
 */
public abstract class WifiBookTransferController extends MenuDownController implements NetworkMonitor.OnConnectivityChangedListener {
    protected final WifiTransferHttpServer mHttpServer;
    protected UploadingInfo mUploadingInfo = null;
    protected int mUploadedFiles = 0;

    /**
     * The file being received.
     */
    public static class UploadingInfo {
        public final String mFileName;
        public final long mTotalLength;
        public volatile long mReceivedLength = 0;

        UploadingInfo(String fileName, long totalLength) {
            mFileName = fileName;
            mTotalLength = totalLength;
        }
    }

    public WifiBookTransferController(ManagedContextBase context) {
        super(context);
        mHttpServer = new WifiTransferHttpServer(getBooksDirectory(), bookExtensions(), "Wi-Fi",
                new WifiTransferHttpServer.UploadListener() {
                    @Override
                    public void onUploadStarted(final String fileName, final long contentLength) {
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                mUploadingInfo = new UploadingInfo(fileName, contentLength);
                                refreshProgress();
                            }
                        });
                    }

                    @Override
                    public void onUploadProgress(String fileName, long receivedLength) {
                        UploadingInfo info = mUploadingInfo;
                        if (info != null) {
                            info.mReceivedLength = receivedLength;
                        }
                    }

                    @Override
                    public void onUploadFinished(final File file) {
                        onFileReceived(file);
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                mUploadedFiles++;
                                mUploadingInfo = null;
                                refreshProgress();
                            }
                        });
                    }

                    @Override
                    public void onUploadFailed(String fileName, String reason) {
                        MainThread.run(new Runnable() {
                            @Override
                            public void run() {
                                mUploadingInfo = null;
                                refreshProgress();
                            }
                        });
                    }
                });
    }

    /**
     * Where received books go: the Books folder of the device's storage, which the shelf's
     * storage scan also reads.
     */
    public static File getBooksDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Books");
    }

    private static String[] bookExtensions() {
        Set<String> others = BookFormat.getOtherFormats();
        String[] base = new String[]{"epub", "txt", "pdf", "mobi", "azw3"};
        String[] all = new String[base.length + others.size()];
        System.arraycopy(base, 0, all, 0, base.length);
        int i = base.length;
        for (String other : others) {
            all[i++] = other.toLowerCase();
        }
        return all;
    }

    /**
     * A received book goes on the shelf (on the calling server thread).
     */
    protected void onFileReceived(File file) {
        try {
            Bookshelf.get().addLocalBooks(file);
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "wifi", "can't add a received book", e);
        }
    }

    protected abstract void refreshWifiState();

    protected abstract void refreshProgress();

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        if (first) {
            try {
                mHttpServer.start();
            } catch (IOException e) {
                Debugger.get().printThrowable(LogLevel.ERROR, "wifi", "can't start the transfer server", e);
            }
            NetworkMonitor.get().addNetworkListener(this);
        }
        refreshWifiState();
        refreshProgress();
    }

    @Override
    protected void onDetachFromStub() {
        NetworkMonitor.get().removeNetworkListener(this);
        mHttpServer.stop();
        super.onDetachFromStub();
    }

    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {
        refreshWifiState();
    }
}
