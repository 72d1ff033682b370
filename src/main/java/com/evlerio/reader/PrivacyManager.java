/*
 * Keeps the user's privacy-consent flag in a private SharedPreferences file and gates features
 * behind a consent dialog. At construction the stored flag picks the path: if consent is already
 * given it is written back as true; otherwise pending crash files are uploaded and an
 * uncaught-exception handler is chained in to log crashes while consent is missing.
 * checkPrivacyAgreed either calls the handler's onOk or shows a single AccountPrivacyLoginBox on
 * the top activity, whose ProxyPrivacyDialog callbacks report statistics and pass the user's
 * choice on. mDialogBox is the state shared with the lifecycle and running-state callbacks, which
 * clear it or report show and quit events.
 */
package com.evlerio.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlerio.common.permission.AccountPermission;
import com.evlerio.common.permission.PermissionRequestResult;
import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.diagnostic.Logger;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.MiuiUtils;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DkStatService;
import com.evlerio.reader.ui.welcome.AccountPrivacyLoginBox;
import com.evlerio.reader.ui.welcome.BasePrivacyDialogBox;
import com.evlerio.reader.ui.welcome.ConfirmPromptFactory;
import com.evlerio.reader.ui.welcome.ProxyPrivacyDialog;
import com.evlerio.reader.ui.welcome.UserPrivacyPromptFactory;

import java.io.BufferedReader;
import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;


import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyManager extends BasePrivacyManager implements ActivityLifecycleMonitor, ManagedApp.OnRunningStateChangedListener {

    public static final String PRIVACY_QUEUE = "privacy";
    private static final String NAME_PREFS = "privacy";
    /**
     * Preference key for the consent flag; agreePrivacy writes true under it and decline writes
     * false.
     */
    private static final String AGREE_PRIVACY = "agree_privacy";

    private final DkApp mApp;
    private final SharedPreferences mPrefs;

    /**
     * Read by the crash handler installed in the constructor, so after agree() crashes are no
     * longer logged there but are still passed to the previous handler.
     */
    private boolean mPrivacyAgreed = false;
    /**
     * At most one consent dialog exists at a time; it is cleared by onDismiss and when the main
     * activity is destroyed, which lets checkPrivacyAgreed show a new one.
     */
    private BasePrivacyDialogBox mDialogBox = null;
    /**
     * Concurrent queues let listeners be added or removed while another thread iterates; the same
     * listener added twice is notified twice, and remove drops one copy.
     */
    private ConcurrentLinkedQueue<PrivacyAgreedListener> mPrivacyAgreedListeners = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<PrivacyDialogShowListener> mDialogShowListeners = new ConcurrentLinkedQueue<>();

    private PrivacyManager(DkApp app) {
        super(app);
        mApp = app;
        mPrefs = app.getSharedPreferences(NAME_PREFS, Context.MODE_PRIVATE);
        // With no stored value, consent is assumed when ReaderEnv.ignorePrivacyDialog or
        // isWebAccessConfirmed is true; a stored value, including false from decline, wins over
        // both.
        mPrivacyAgreed = mPrefs.getBoolean(AGREE_PRIVACY, ReaderEnv.ignorePrivacyDialog(app) || app.isWebAccessConfirmed());
        if (mPrivacyAgreed) {
            // Writes the flag back so that a default-derived true becomes a stored value.
            agreePrivacy();
        } else {
            // Runs synchronously in the constructor: crash files are read and deleted on this
            // thread before the upload session is opened.
            reportCrash();

            final Logger logger = new Logger();
            logger.setDumpFile(app.getLogFile("crash"));
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            // The new handler wraps whatever handler was installed before, so the crash still
            // reaches it after being logged to the "crash" log file.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    if (!mPrivacyAgreed) {
                        logger.printThrowable(LogLevel.DISASTER, "crash", "crash detected!", e);
                    }
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(t, e);
                    }
                }
            });
        }
        app.addActivityLifecycleMonitor(this);
        app.addOnRunningStateChangedListener(this);
    }

    /**
     * Casts the instance created by startup; startup must have run first.
     */
    public static PrivacyManager get() {
        return (PrivacyManager) mSingleton;
    }

    public static void startup(DkApp app) {
        // Repeat calls keep the first instance, so listeners and the crash handler are registered
        // once.
        if (mSingleton == null) {
            mSingleton = new PrivacyManager(app);
        }
    }

    @Override
    public boolean isPrivacyAgreed() {
        return mPrivacyAgreed;
    }

    //同意用户协议
    @Override
    public void agree() {
        // Set before listeners run, so any listener calling isPrivacyAgreed already sees true;
        // listeners are notified on the calling thread.
        mPrivacyAgreed = true;
        agreePrivacy();
        for (PrivacyAgreedListener listener : mPrivacyAgreedListeners) {
            listener.onPrivacyAgreed();
        }
    }

    @Override
    public void decline() {
        // Unlike agree, no listener is notified; only the flag and the stored value change.
        mPrivacyAgreed = false;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(AGREE_PRIVACY, false);
        editor.apply();
    }

    private void onDialogShow() {
        for (PrivacyDialogShowListener listener : mDialogShowListeners) {
            listener.onShow();
        }
    }

    public void addOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        mPrivacyAgreedListeners.add(listener);
    }

    public void removeOnPrivacyAgreedListener(PrivacyAgreedListener listener) {
        mPrivacyAgreedListeners.remove(listener);
    }

    public void addOnPrivacyDialogShowListener(PrivacyDialogShowListener listener) {
        mDialogShowListeners.add(listener);
    }

    public void removeOnPrivacyDialogShowListener(PrivacyDialogShowListener listener) {
        mDialogShowListeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the main activity's destruction drops the dialog reference, so a later check can
        // open a fresh dialog on another activity.
        if (DkApp.get().getMainActivityClass().isInstance(activity)) {
            if (mDialogBox != null) {
                mDialogBox = null;
            }
        }

    }

    @Override
    public void onRunningStateChanged(ManagedApp managedApp, ManagedApp.RunningState runningState, ManagedApp.RunningState newState1) {
        // Events are reported only while the consent dialog is on screen.
        if (mDialogBox == null || !mDialogBox.isShowing()) {
            return;
        }

        // The second state is the new one: coming to the foreground counts as another dialog show,
        // while leaving it from FOREGROUND, e.g. FOREGROUND to any other state, counts as a quit
        // from the dialog.
        if (newState1 == ManagedApp.RunningState.FOREGROUND) {
            reportPrivacyShow(mDialogBox.getFrom());
        } else if (runningState == ManagedApp.RunningState.FOREGROUND) {
            reportHomeQuit(mDialogBox.getFrom());
        }
    }

    @Override
    public String getDeviceIdParamName() {
        // Request parameter name for the device identifier switches with consent.
        return isPrivacyAgreed() ? "device_id" : "visitor";
    }

    //用户协议检查
    public void checkPrivacyAgreed(final PrivacyHandler handler, final String from) {
        checkPrivacyAgreed(handler, from, false);
    }

    //user privacy check
    public void checkPrivacyAgreed(final PrivacyHandler handler, final String from, boolean ignoreNewPrivacyPolicy) {
        if (isPrivacyAgreed()) {
            // With consent already given the dialog is skipped and onOk is still delivered through
            // MainThread.
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    handler.onOk();
                }
            });
            return;
        }

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                // A dialog already open means this call does nothing, and its handler is never
                // called.
                if (mDialogBox != null) {
                    return;
                }

                final Activity activity = DkApp.get().getTopActivity();
                // Without a live top activity the check also returns silently and the handler gets
                // no callback.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ConfirmPromptFactory factory = new UserPrivacyPromptFactory(activity);
                mDialogBox = new AccountPrivacyLoginBox(activity, factory.promptString(), from, newProxyPrivacyDialog(from, handler));
                mDialogBox.show();
            }
        });
    }


    @NonNull
    private ProxyPrivacyDialog newProxyPrivacyDialog(final String from, final PrivacyHandler handler) {
        return new ProxyPrivacyDialog() {
            @Override
            public void onOk() {
                // Each callback is posted with runLater, so the handler runs after the dialog's
                // own callback has returned.
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {

                        // Requests the account permission, sets the stored policy version to at
                        // least 1 and reports the agreement before the caller's handler runs.
                        checkAccountPermission();
                        resetNewPrivacyPolicyStatus();
                        reportPrivacyAgree(from);
                        DkReporter.get().logAppForeground();
                        if (handler != null) {
                            handler.onOk();
                        }
                    }
                });
            }

            @Override
            public void onNo() {
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onNo();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                // A cancelled dialog is treated as a refusal: the handler gets onNo.
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onNo();
                        }
                    }
                });
            }

            @Override
            public void onShow() {
                onDialogShow();
                reportPrivacyShow(from);
            }

            @Override
            public void onDismiss() {
                // Frees the slot checked in checkPrivacyAgreed so a later call can show a new
                // dialog.
                mDialogBox = null;
            }
        };
    }

    private void checkAccountPermission() {
        // The permission request is made against the top managed activity, and both results are
        // ignored.
        if (!AccountPermission.get().isGranted()) {
            AccountPermission.get().request(DkApp.get().getTopManagedActivity(), new PermissionRequestResult() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFail() {

                }
            });
        }
    }

    private void resetNewPrivacyPolicyStatus() {
        int lastPrivacyPolicyVersion = ReaderEnv.get().getLastPrivacyPolicyVersion();
        // Only raises the version: 0 becomes 1, while 2 stays 2.
        if (lastPrivacyPolicyVersion < 1) {
            ReaderEnv.get().setLastPrivacyPolicyVersion(1);
        }
    }

    /**
     * 协议同意统计
     */
    public void reportPrivacyAgree(final String from) {
        // Each report opens its own PrivacySession; success and failure are both ignored, so a
        // failed report is not retried here.
        new PrivacySession() {

            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionTry() throws Exception {
                // The current PersonalAccount is wrapped so the statistics request carries the
                // login details.
                LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                DkStatService service = new DkStatService(this, loginAccountInfo);
                service.reportPrivacyAgree(from);
            }

            @Override
            protected void onSessionFailed() {

            }
        }.open();
    }

    /**
     * 退出统计
     */
    private void reportHomeQuit(final String from) {
        new PrivacySession() {

            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                DkStatService service = new DkStatService(this, loginAccountInfo);
                service.reportHomeQuit(from);
            }

            @Override
            protected void onSessionFailed() {

            }
        }.open();
    }

    private void reportPrivacyShow(final String from) {
        new PrivacySession() {

            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionTry() throws Exception {
                LoginAccountInfo loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                DkStatService service = new DkStatService(this, loginAccountInfo);
                service.reportPrivacyShow(from);
            }

            @Override
            protected void onSessionFailed() {

            }
        }.open();
    }

    private void agreePrivacy() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(AGREE_PRIVACY, true);
        editor.apply();
    }


    //crash
    private void reportCrash() {
        // Without an active, connected network nothing is read, so crash files stay on disk for
        // the next start.
        if (!networkConnected()) {
            return;
        }

        final JSONArray data = assembleAllCrashData();
        if (data.length() == 0) {
            return;
        }

        new PrivacySession() {
            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionTry() throws Exception {
                // The collected records go up as one JSON array string.
                new CrashWebService(this).postCrash(data.toString());
            }

            @Override
            protected void onSessionFailed() {

            }
        }.open();
    }

    private boolean networkConnected() {
        // A missing ConnectivityManager or no active network both count as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        return activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
    }

    private JSONArray assembleAllCrashData() {
        try {
            final JSONArray dataList = new JSONArray();
            File directory = mApp.getDiagnosticDirectory();
            // If listFiles returns null, the resulting exception is caught below and an empty
            // array is returned.
            for (File file : directory.listFiles()) {
                if (!file.getName().startsWith("crash")) {
                    continue;
                }
                BufferedReader reader = FileUtils.safeReadFile(file, "utf-8");
                if (reader == null) {
                    continue;
                }

                StringBuilder crashContent = new StringBuilder();
                try {
                    while (true) {
                        String line = reader.readLine();
                        // Reading stops at the first empty line or at end of file, and lines are
                        // joined without separators: lines "a", "b", "", "c" give "ab".
                        if (TextUtils.isEmpty(line)) {
                            break;
                        }
                        crashContent.append(line);
                    }
                } catch (Throwable t) {
                    // a file that can't be read is skipped
                    continue;
                } finally {
                    try {
                        reader.close();
                    } catch (Throwable t) {
                        //ignore
                    }
                }

                JSONObject crashData = assembleCrashData(crashContent.toString());
                // A file is deleted only after its record is built; an empty record from a failed
                // assembleCrashData keeps the file for a later try.
                if (crashData.length() > 0) {
                    dataList.put(crashData);
                    FileUtils.safeDelete(file);
                }
            }
            return dataList;
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    private JSONObject assembleCrashData(String crashContent) {
        try {
            JSONObject data = new JSONObject();
            // Record keys are: pt device model, av Android release, mv a system property read only
            // when MiuiUtils.onMiui() is true, dv app version code, ch distribution channel, cs
            // crash text, ts upload time in milliseconds.
            data.put("pt", Build.MODEL);
            data.put("av", Build.VERSION.RELEASE);
            if (MiuiUtils.onMiui()) {
                data.put("mv", systemProperty("ro.miui.ui.version.name", ""));
            }
            PackageManager packageManager = mApp.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mApp.getPackageName(), 0);
            data.put("dv", packageInfo.versionCode);
            data.put("ch", DkPublic.getDkDistChannel(mApp));
            data.put("cs", crashContent);
            data.put("ts", System.currentTimeMillis());
            return data;
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    /**
     * Uploads the crash records kept on disk (a JSON list) as the form field "crash".
     */
    private static class CrashWebService extends com.evlerio.reader.domain.store.DkWebService {
        CrashWebService(WebSession session) {
            // No account is attached to crash uploads.
            super(session, (com.evlerio.reader.domain.account.Account) null);
        }

        com.evlerio.reader.common.webservices.WebQueryResult<Void> postCrash(String crash) throws Exception {
            final java.util.List<com.evlerio.core.sys.NamedValue> params = new java.util.LinkedList<>();
            params.add(new com.evlerio.core.sys.NamedValue("crash", crash));
            final com.evlerio.reader.common.webservices.HttpResponse response = execute(
                    new com.evlerio.reader.common.webservices.HttpRequest.Builder()
                            .method("POST")
                            .url(com.evlerio.reader.domain.store.DkServerUriConfig.get().getBaseUri() + "/hs/stats/crash")
                            .body(params).build());
            final com.evlerio.reader.common.webservices.WebQueryResult<Void> result =
                    new com.evlerio.reader.common.webservices.WebQueryResult<>();
            // Only the HTTP status code is kept; the response body is not read, and exceptions
            // from execute pass up to the session.
            result.mStatusCode = response.code();
            return result;
        }
    }

    private static abstract class PrivacySession extends WebSession {
        /**
         * One static config is shared by every session, so all statistics and crash requests use
         * the same queue name.
         */
        private static final WebSessionConfig VALUE = new WebSessionConfig.Builder().queueName(PrivacySession.class.getName()).build();

        PrivacySession() {
            super(VALUE);
        }
    }

    public interface PrivacyHandler {
        void onOk();

        void onNo();
    }

    public interface PrivacyAgreedListener {
        void onPrivacyAgreed();
    }

    public interface PrivacyDialogShowListener {
        void onShow();
    }

    /** A system property (android.os.SystemProperties, reached by reflection); def when unreadable. */
    private static String systemProperty(String key, String def) {
        try {
            final Class<?> cls = Class.forName("android.os.SystemProperties");
            final Object value = cls.getMethod("get", String.class, String.class).invoke(null, key, def);
            // A null result also falls back to def.
            return value == null ? def : value.toString();
        } catch (Throwable e) {
            return def;
        }
    }
}
