/*
 * Runs net-disk listing and download-link queries for the UI, holding each request back until a
 * token has been supplied. Every query goes through safeRun on the main thread: with no token it
 * is queued, and setToken or resetToken later runs the queue in order. Each query opens a
 * WebSession that shows a shared loading dialog, calls BaiduHttpService with the current token,
 * and closes the dialog before reporting to its handler. Cancelling the dialog closes the session
 * that opened it.
 */
package com.evlerio.home.domain.netdisc;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.CancelDialog;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.home.DkHomeApp;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;

import java.util.HashMap;
import java.util.LinkedList;

public class BaiduService {
    public static final int TOKEN_INVALID = -6; //token 过期
    private String mToken;
    /**
     * Requests queued by safeRun while no token is set.
     */
    private LinkedList<Runnable> mDelayRunnableList = new LinkedList<>();
    /**
     * Shared by both kinds of query; created lazily on the top activity and dropped whenever it is
     * closed.
     */
    private LoadingDialog mLoadingDialog;

    public BaiduService() {
        mToken = null;
    }

    public void queryFileList(String path, FetchBaiduFileHandler handler) {
        // With no network the handler gets error code 1 at once and nothing is queued. Code 1 is
        // also reported when a session fails before any result has arrived.
        if (!NetworkMonitor.get().isNetworkConnected()) {
            if (handler != null) {
                handler.onFetchBaiduFileError(1);
            }
            return;
        }
        safeRun(new Runnable() {
            @Override
            public void run() {
                final Coming<WebSession> coming = new Coming<>();
                final WebSession webSession = new WebSession() {
                    private BaiduHttpService mHttpService = null;
                    private WebQueryResult<BaiduFile> mResult = null;

                    @Override
                    protected void onSessionOpen() {
                        showLoading(coming.get());
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        mHttpService = new BaiduHttpService(this);
                        mResult = mHttpService.queryFileList(path, mToken);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        closeLoading();
                        // A non-zero errno from the server is passed to the handler unchanged.
                        if (mResult.mStatusCode != 0) {
                            handler.onFetchBaiduFileError(mResult.mStatusCode);
                        } else {
                            handler.onFetchBaiduFileOk(mResult.mValue);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        closeLoading();
                        handler.onFetchBaiduFileError(mResult != null ? mResult.mStatusCode : 1);
                    }
                };
                // The session must be handed to coming before open, so that onSessionOpen can get
                // its own session from coming and pass it to showLoading for cancelling.
                coming.receive(webSession);
                webSession.open();
            }
        });
    }

    public void queryFileDownloadLink(HashMap<String, BaiduFile> filesMap, FetchFileDonwloadLinkHandler handler) {
        safeRun(new Runnable() {
            @Override
            public void run() {
                final Coming<WebSession> coming = new Coming<>();
                final WebSession webSession = new WebSession() {
                    private BaiduHttpService mHttpService = null;
                    private HashMap<String, BaiduFile> mFilesMap = new HashMap<>();
                    private int mStatusCode = 0;

                    @Override
                    protected void onSessionOpen() {
                        showLoading(coming.get());
                    }

                    @Override
                    protected void onSessionTry() throws Exception {
                        mHttpService = new BaiduHttpService(this);
                        WebQueryResult<HashMap<String, BaiduFile>> results = mHttpService.queryFileDownloadLink(filesMap, mToken);
                        mStatusCode = results.mStatusCode;
                        mFilesMap = results.mValue;
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        closeLoading();
                        // A server rejection and a transport failure report the same fixed
                        // message, and the status code is not passed on.
                        if (mStatusCode != 0) {
                            handler.onFetchBaiduFileError("请求失败");
                        } else {
                            handler.onFetchBaiduFileOk(mFilesMap);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                        closeLoading();
                        handler.onFetchBaiduFileError("请求失败");
                    }
                };
                coming.receive(webSession);
                webSession.open();
            }
        });
    }

    /**
     * Stores the token first, then runs every queued request in arrival order. Each one opens its
     * session right away and reads mToken when the session tries.
     */
    public void setToken(String token) {
        mToken = token;
        while (!mDelayRunnableList.isEmpty()) {
            mDelayRunnableList.poll().run();
        }
    }

    /**
     * Queued requests are run, not dropped, before the token is cleared. Any query made afterwards
     * waits in the queue again.
     */
    public void resetToken() {
        while (!mDelayRunnableList.isEmpty()) {
            mDelayRunnableList.poll().run();
        }
        mToken = null;
    }

    public interface FetchBaiduFileHandler {
        void onFetchBaiduFileOk(BaiduFile file);

        void onFetchBaiduFileError(int errorCode);
    }

    public interface FetchFileDonwloadLinkHandler {
        void onFetchBaiduFileOk(HashMap<String, BaiduFile> dlink);

        void onFetchBaiduFileError(String error);
    }

    /**
     * Posts to the main thread and decides there: with no token the request is queued for setToken
     * or resetToken, and otherwise it runs within the same post.
     */
    private void safeRun(final Runnable runnable) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mToken == null) {
                    mDelayRunnableList.add(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    private void showLoading(final WebSession webSession) {
        // An existing dialog is reopened instead of created again, so overlapping queries share
        // one dialog.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(DkHomeApp.get().getTopActivity());
            mLoadingDialog.setCancelOnBack(true);
            mLoadingDialog.setCancelOnTouchOutside(false);
        }
        mLoadingDialog.open(new CancelDialog.OnCancelListener() {
            @Override
            public void onCancel(CancelDialog dialog) {
                // A back press closes the session that opened the dialog, then closes and forgets
                // the dialog so the next query creates one on the current top activity.
                if (webSession != null) {
                    webSession.close();
                    mLoadingDialog.close();
                    mLoadingDialog = null;
                }
            }
        });
    }

    private void closeLoading() {
        // Only a dialog that is still showing is closed and forgotten; otherwise the reference is
        // kept for reuse.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.close();
            mLoadingDialog = null;
        }
    }
}
