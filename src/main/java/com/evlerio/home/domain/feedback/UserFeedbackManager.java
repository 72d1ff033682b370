/*
 * Sends user feedback to the server and, when files are attached, uploads them afterwards to the
 * address the server returns. One instance is created by startup and fetched by get. Every public
 * call first looks up the signed-in account through AccountManager, then does its network work in
 * a WebSession and reports back through the handler interfaces. The feedback channel list is
 * fetched once and cached in the instance. Log uploads are carried by UploadLogTask, and the
 * newest one is kept in a static field so that the broadcast receiver registered in the
 * constructor can start its upload when the system log is ready.
 */
package com.evlerio.home.domain.feedback;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.MainThread;
import com.evlerio.home.R;
import com.evlerio.home.common.DkSessionConfig;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.account.QueryAccountListener;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.services.LoginAccountInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class UserFeedbackManager implements Singleton {
    private static final SingletonWrapper<UserFeedbackManager> sWrapper =
            new SingletonWrapper<>();
    /**
     * Newest upload task, shared by createFeedback, the broadcast receiver and the task's own
     * success callback. A later feedback overwrites it, and it is cleared only when that same
     * task's upload succeeds.
     */
    private static UploadLogTask sPendingLogTask = null;

    private final Context mContext;
    @NonNull
    private final AccountManager mAccountManager;
    /**
     * Channel cache, filled at most once by the first successful query. The same list object is
     * handed to every handler, so callers hold the live cache.
     */
    private final List<FeedbackChannel> mChannelList = new ArrayList<>();

    private UserFeedbackManager(Context context, @NonNull AccountManager accountManager) {
        mContext = context;
        mAccountManager = accountManager;

        // The receiver is registered on the given context for the life of the manager; all it does
        // is start the pending log task's upload (see SystemLogReceiver).
        IntentFilter filter = new IntentFilter("com.mas.catlog.success");
        context.registerReceiver(new SystemLogReceiver(), filter);
    }

    /**
     * Must run before get is used; get returns whatever instance was stored here.
     */
    public static void startup(Context context, @NonNull AccountManager accountManager) {
        sWrapper.set(new UserFeedbackManager(context, accountManager));
    }

    public static UserFeedbackManager get() {
        return sWrapper.get();
    }

    /**
     * When the cache has entries, it answers from the cache and posts the callback to the main
     * thread; otherwise it looks up the account and then asks the server.
     */
    public void queryFeedbackChannelList(@NonNull final QueryFeedbackChannelHandler handler) {
        if (!mChannelList.isEmpty()) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    handler.onSucceed(mChannelList);
                }
            });
        } else {
            mAccountManager.queryUserAccount(null, false, new QueryAccountListener() {

                @Override
                public void onQueryAccountOk(final LoginAccountInfo accountInfo) {
                    new WebSession(DkSessionConfig.VALUE) {
                        WebQueryResult<List<FeedbackChannel>> result = new WebQueryResult<>();

                        @Override
                        protected void onSessionTry() throws Exception {
                            final FeedbackService feedbackService = new FeedbackService(this,
                                    accountInfo);
                            result = feedbackService.getChannelList();
                        }

                        @Override
                        protected void onSessionSucceeded() {
                            // Status 0 means success. The empty check stops a second, overlapping
                            // query from appending the list again, so the cache holds a single
                            // copy.
                            if (result.mStatusCode == 0) {
                                if (mChannelList.isEmpty()) {
                                    mChannelList.addAll(result.mValue);
                                }
                                handler.onSucceed(mChannelList);
                            } else {
                                handler.onFailed();
                            }
                        }

                        @Override
                        protected void onSessionFailed() {
                            handler.onFailed();
                        }
                    }.open();
                }

                @Override
                public void onQueryAccountError(String error) {
                    handler.onFailed();
                }
            });
        }
    }

    public void createFeedback(final String channelId, final String classId,
            final String content, final FeedbackResultHandler handler,
            final UploadLogFile... fileUrls) {
        // Same as the full overload with addSystemLog false, so no system log joins the upload.
        createFeedback(channelId, classId, content, false, handler, fileUrls);
    }

    /**
     * Checks connectivity and then non-blank content before any network call, failing fast with a
     * localized message for each. After that the steps are account lookup, an optional request for
     * an upload address, the message send, and finally the log upload task.
     */
    public void createFeedback(final String channelId, final String classId,
            final String content, final boolean addSystemLog,
            final FeedbackResultHandler handler, final UploadLogFile... fileUrls) {
        if (!NetworkMonitor.get().isNetworkConnected()) {
            if (handler != null) {
                handler.onFailed(mContext.getString(R.string.home_general__shared__network_error));
            }
            return;
        }

        // Content is trimmed first, so text of only spaces counts as empty.
        if (TextUtils.isEmpty(content.trim())) {
            if (handler != null) {
                handler.onFailed(mContext.getString(R.string.home_personal__create_feedback_view__empty_feed));
            }
            return;
        }

        mAccountManager.queryUserAccount(null, false, new QueryAccountListener() {

            @Override
            public void onQueryAccountOk(final LoginAccountInfo accountInfo) {
                new WebSession(DkSessionConfig.VALUE) {
                    WebQueryResult<Void> result = new WebQueryResult<>();
                    String uploadUrl = "";

                    @Override
                    protected void onSessionTry() throws Exception {
                        final FeedbackService feedbackService = new FeedbackService(this,
                                accountInfo);
                        // An upload address is requested only when files are attached. Otherwise
                        // uploadUrl stays empty and is sent that way, and no upload task is
                        // created afterwards.
                        if (fileUrls != null && fileUrls.length != 0) {
                            uploadUrl = feedbackService.queryUploadUrl(addSystemLog, fileUrls);
                        }

                        result = feedbackService.sendMessage(channelId, classId, content,
                                uploadUrl);
                    }

                    @Override
                    protected void onSessionSucceeded() {
                        if (result.mStatusCode == 0) {
                            if (!TextUtils.isEmpty(uploadUrl)) {
                                // The task starts uploading in its constructor, or schedules the
                                // upload when a system log is wanted. Keeping it in the static
                                // field lets the log-ready broadcast reach it.
                                sPendingLogTask =
                                        new UploadLogTask(mContext, uploadUrl, fileUrls,
                                                addSystemLog);
                            }
                            if (handler != null) {
                                handler.onSucceed();
                            }
                        } else {
                            if (handler != null) {
                                handler.onFailed(result.mStatusMessage);
                            }
                        }
                    }

                    // A transport failure and an account failure each get their own localized
                    // message, while a server rejection passes on the server's own status message.
                    @Override
                    protected void onSessionFailed() {
                        if (handler != null) {
                            handler.onFailed(mContext.getString(R.string.home_personal__create_feedback_view__fail));
                        }
                    }
                }.open();
            }

            @Override
            public void onQueryAccountError(String error) {
                if (handler != null) {
                    handler.onFailed(mContext.getString(R.string.home_personal__create_feedback_view__need_relogin));
                }
            }
        });
    }

    private static class UploadLogTask {
        /**
         * 5 * 60 * 1000 = 300000 ms, so five minutes. After this fallback delay the upload runs
         * even if no log-ready broadcast has arrived.
         */
        private static final long sSystemLogTimeout = 5 * 60 * 1000;

        private final Context mContext;
        private final String mUrl;
        private final LinkedList<UploadLogFile> mUploadFiles = new LinkedList<>();
        /**
         * Guards uploadFile so that the timer and the broadcast together cause at most one upload
         * per task.
         */
        private boolean mUploaded;

        UploadLogTask(Context context, String url, UploadLogFile[] items, boolean addSystemLog) {
            mUploaded = false;
            mContext = context;
            mUrl = url;
            // items is non-null here, because createFeedback creates a task only when files were
            // attached and a non-empty upload URL came back.
            mUploadFiles.addAll(Arrays.asList(items));

            // add system logs if necessary
            if (addSystemLog) {
                // The system entry points at a directory under external storage, labelled
                // "System", and is added before the log service is asked to run.
                mUploadFiles.add(new UploadLogFile(getSystemLogPath(), "System"));
                requestSystemLog();
                // The upload is delayed to give the log service time. Whichever comes first, this
                // timer or the broadcast, does the upload, and the other becomes a no-op.
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile();
                    }
                }, sSystemLogTimeout);
            } else {
                uploadFile();
            }
        }

        void uploadFile() {
            // Returns early if the task has already uploaded, has no URL, or has nothing to send.
            if (mUploaded || TextUtils.isEmpty(mUrl) || mUploadFiles.isEmpty()) {
                return;
            }
            // Set before the session opens and never cleared, so after a failed upload the later
            // trigger does not try again.
            mUploaded = true;

            new WebSession(DkSessionConfig.VALUE) {

                @Override
                protected void onSessionTry() throws Exception {
                    // No account is passed; the upload goes straight to the URL the server issued.
                    final FeedbackService feedbackService = new FeedbackService(this, null);
                    feedbackService.uploadFile(mUrl, mUploadFiles);
                }

                @Override
                protected void onSessionSucceeded() {
                    // Cleared only if the static field still points at this task, so a newer
                    // pending task is not lost.
                    if (sPendingLogTask == UploadLogTask.this) {
                        sPendingLogTask = null;
                    }
                }

                @Override
                protected void onSessionFailed() {
                }
            }.open();
        }

        private void requestSystemLog() {
            final Intent intent = new Intent();
            // Starts an external service through an explicit component with a fixed action. The
            // manager's receiver listens separately for the broadcast that triggers the upload.
            intent.setComponent(
                    new ComponentName("com.mgs.settings",
                            "com.mgs.settings.LogUtils.LogObserverService"));
            intent.setAction("android.intent.action.RESPOND_VIA_MESSAGE");
            mContext.startService(intent);
        }

        private String getSystemLogPath() {
            // Gives <external storage root>/Log, the directory sent as the System entry.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
                    "Log";
        }
    }

    public interface QueryFeedbackChannelHandler {
        void onSucceed(List<FeedbackChannel> channelList);

        void onFailed();
    }

    public interface FeedbackResultHandler {
        void onSucceed();

        void onFailed(String error);
    }

    private static class SystemLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no pending task does nothing, and one that arrives after the upload
            // has already run is stopped by the mUploaded guard.
            if (sPendingLogTask != null) {
                sPendingLogTask.uploadFile();
            }
        }
    }
}
