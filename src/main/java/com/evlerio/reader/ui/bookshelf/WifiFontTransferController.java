package com.evlerio.reader.ui.bookshelf;


import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.font.FontsManager;

import java.io.File;
import java.io.IOException;

/**
 * The Wi-Fi font transfer page: while it is shown a small web server runs on this device
 * (WifiTransferHttpServer); a font file posted to its address is saved in the reader's user
 * font folder, where the fonts manager picks it up. Subclasses show the address (refreshWifiState) and the
 * transfer state (refreshProgress). On the phone shelf it drops down as a menu; the e-ink page
 * replaces the content with its own layout.
 */
public abstract class WifiFontTransferController extends MenuDownController implements NetworkMonitor.OnConnectivityChangedListener {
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

    public WifiFontTransferController(ManagedContextBase context) {
        super(context);
        mHttpServer = new WifiTransferHttpServer(ReaderEnv.get().getUserFontDirectory(), new String[]{"ttf", "otf", "ttc"}, "Wi-Fi",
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
     * A received font is announced to the fonts manager (on the calling server thread).
     */
    protected void onFileReceived(File file) {
        try {
            FontsManager.get().updateFont(true);
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, "wifi", "can't add a received font", e);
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
