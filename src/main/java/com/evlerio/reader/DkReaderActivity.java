/*
 * Startup entry that decides which consent or permission prompt, if any, to show before handing
 * the launch intent on. onCreate picks a path from whether the main screen is alive, whether web
 * access and privacy were confirmed, and whether the necessary permission is granted. Every path
 * ends in next(), either directly or through a dialog button or the permission callbacks, which
 * both continue, so a denial does not block startup. next() queues a report of the intent for when
 * the app is ready, then lets the router take the intent or forwards it to the main activity class
 * and finishes.
 */
package com.evlerio.reader;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.evlerio.common.permission.IndispensablePermission;
import com.evlerio.common.permission.NecessaryPermission;
import com.evlerio.common.permission.PermissionRequestResult;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.reader.domain.ad.SplashAd;
import com.evlerio.reader.domain.payment.PaymentManager;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.welcome.CommonPermissionDialogBox;
import com.evlerio.reader.ui.welcome.WelcomePrivacyDialog;
import com.evlerio.reader.ui.welcome.WelcomePrivacyPromptFactory;
import com.evlerio.readercore.R;

public class DkReaderActivity extends DkActivity implements PermissionRequestResult {
    private Runnable mRunnable;

    private static class CustomRunnable implements Runnable {
        private Intent mIntent;

        public CustomRunnable(Intent intent) {
            mIntent = intent;
        }
        @Override
        public void run() {
            if (mIntent != null) {
                DkReporter.get().logIntent(mIntent);
            }
        }
    }

    @TargetApi(19)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 and later get a translucent status bar; older versions hide the status bar with
        // fullscreen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // A running main screen skips every prompt.
        if (DkMainActivity.isAlive()) {
            next();
        } else if (!DkApp.get().isWebAccessConfirmed()) {
            ReaderEnv.get().setShouldShowPrivacyAgreement(false);
            showPermissionNotifyDialog();
        } else  if (!PrivacyManager.get().isPrivacyAgreed()) {
            ReaderEnv.get().setShouldShowPrivacyAgreement(false);
            next();
        } else {
            // The agreement is flagged for showing again only when the stored policy version is
            // below 1, e.g. a stored 0 sets it true and a stored 1 sets it false.
            if (ReaderEnv.get().getLastPrivacyPolicyVersion() >= 1) {
                ReaderEnv.get().setShouldShowPrivacyAgreement(false);
            } else {
                ReaderEnv.get().setShouldShowPrivacyAgreement(true);
            }
            // The permission is explained before the system request; declining still continues,
            // and the request's result comes back through onSuccess or onFail.
            if (!NecessaryPermission.get().isGranted()) {
                new CommonPermissionDialogBox(this, getString(R.string.welcome__necessary_permission__prompt)) {
                    @Override
                    protected void onOk() {
                        super.onOk();
                        NecessaryPermission.get().request(DkReaderActivity.this, DkReaderActivity.this);
                    }

                    @Override
                    protected void onNo() {
                        super.onNo();
                        next();
                    }
                }.show();
            } else {
                next();
            }
        }
    }

    @Override
    public void onSuccess() {
        next();
        Debugger.get().printLine(LogLevel.INFO, "app", "Permission granted by user");
    }

    @Override
    public void onFail() {
        UmengManager.get().onEvent("PERMISSION_DENIED_V1");
        next();
        Debugger.get().printLine(LogLevel.INFO, "app", "Permission denied by user");
    }

    private void next() {
        DkReporter.get().logColdStartStage("app", 1);
        final Intent intent = getIntent();
        // A plain launcher start is not logged; any other action is printed with its data.
        if (!TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN)) {
            Debugger.get().printLine(LogLevel.EVENT, "nav", "got an intent(action=%s, data=%s)",
                    intent.getAction(), intent.getData());
        }

        // The runnable is kept in a field as well as handed to runWhenAppReady, and routing always
        // starts with no splash ad.
        mRunnable = new DkReaderActivity.CustomRunnable(intent);
        DkApp.get().runWhenAppReady(mRunnable);
        doNext(false);
    }
    private void showPermissionNotifyDialog() {
        final boolean isCtaMode = DkApp.get().inCtaMode();
        WelcomePrivacyPromptFactory promptFactory = new WelcomePrivacyPromptFactory(this, isCtaMode);
        WelcomePrivacyDialog privacyDialog = new WelcomePrivacyDialog(DkReaderActivity.this, promptFactory.promptString(), isCtaMode);
        privacyDialog.open(new WelcomePrivacyDialog.WelcomePrivacyGuideListener() {
            @Override
            public void onOk() {
                // Both buttons mark web access as confirmed, so onCreate does not show this dialog
                // on a later launch.
                DkApp.get().setWebAccessConfirmed(true);
                PrivacyManager.get().agree();
                DkReporter.get().logColdStartStage("app", 1);
                DkReporter.get().logAppForeground();
                PrivacyManager.get().reportPrivacyAgree("welcome");
                // Storing version 1 means a later launch will not flag the agreement to be shown
                // again.
                ReaderEnv.get().setLastPrivacyPolicyVersion(1);
                // Startup goes on through onSuccess or onFail when the request ends.
                IndispensablePermission.get().request(DkReaderActivity.this, DkReaderActivity.this);
            }

            @Override
            public void onNo() {
                DkApp.get().setWebAccessConfirmed(true);
                PrivacyManager.get().decline();
                DkReporter.get().logColdStartStage("app", 1);
                DkReporter.get().logAppForeground();

                DkApp.get().setAutoLogin(false);
                // The incoming intent is replaced by an empty one, so its action and data are
                // neither reported nor routed by next().
                DkReaderActivity.this.setIntent(new Intent());
                next();
            }
        });
    }
    private void doNext(boolean hasAd) {
        // Once the activity is finishing it must neither route nor launch anything again.
        if (isFinishing()) {
            return;
        }
        // When the router takes the intent this activity is left running, not finished here.
        if (DkRouter.from(this).route(getIntent())) {
            return;
        } else {
            startMainActivity(hasAd);
        }
    }
    private void startMainActivity(boolean hasAd) {
        // The launch intent is copied so its action, data and extras reach the main activity, and
        // its flags are cleared so incoming launch flags are not reused.
        final Intent intent = new Intent(getIntent());
        final ComponentName componentName =
                new ComponentName(DkApp.get(), DkApp.get().getMainActivityClass());
        intent.setComponent(componentName);
        intent.setFlags(0);

        // A plain launcher start while the main activity is alive starts nothing and only
        // finishes; any other action is always forwarded with the splash-ad flag.
        if (!DkMainActivity.isAlive()
                || !TextUtils.equals(intent.getAction(), Intent.ACTION_MAIN)) {
            SplashAd.setHasAd(intent, hasAd);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Payment results are passed on only once the app reports it is ready.
        DkApp.get().runWhenAppReady(new Runnable() {
            @Override
            public void run() {
                PaymentManager.get().onActivityResult(requestCode, resultCode, data);
            }
        });
    }

}
