/*
 * Home screen activity. It gates startup on privacy consent: when consent is already stored it
 * starts stats and calls next(), and otherwise a welcome dialog calls next() on confirm or
 * finishes on cancel. next() builds the DkHomeController, routes any launch link and requests
 * storage permission. Preloaded books load once permission is granted and the first-launch flag is
 * still set. Home-key events and links arriving later reset the controller to the shelf, store or
 * search view on the main thread. mHadRegistered keeps home-key registration paired with
 * onDestroy.
 */
package com.evlerio.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.HomeKeyEventManager;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.bookshelf.ShelfFeature;
import com.evlerio.home.domain.stat.MiStatManager;
import com.evlerio.home.personal.privacy.PrivacyVersionManager;
import com.evlerio.home.personal.privacy.WelcomePrivacyDialog;
import com.evlerio.home.utils.FontUtils;
import com.evlerio.reader.MMKVUtils;
import com.evlerio.reader.common.ui.TipsDialog;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.DkShelfClient;
import com.evlerio.home.utils.DpiUtils;

public class DkHomeActivity extends ManagedActivity implements HomeKeyEventManager.HomeKeyEventListener {
    private final int REQUEST_EXTERNAL_STORAGE = 1;
    private DkHomeController mHomeController;
    /**
     * True while this activity is registered as a home-key listener. It lets onDestroy unregister
     * only once and lets onNewIntent register again after a destroy.
     */
    private boolean mHadRegistered = false;
    /**
     * The array order matters: onRequestPermissionsResult reads only grantResults[0], which
     * belongs to the first entry here.
     */
    private String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //禁止接入其它设备
        if (forbiddenOtherDevicesOpen()) {
            return;
        }
        // The stored consent flag lives in the application's "config" preferences. Until the user
        // confirms, mHomeController stays null and no content controller is set.
        if (DkHomeApp.get().isWebAccessConfirmed()) {
            //提交墨水屏合规内容
            if (EInkUtils.is202Devices()) {
                PrivacyVersionManager.tryAgreeHeadVersion(DkHomeApp.get().getTopActivity());
            }
            MiStatManager.startup(DkHomeApp.get(), true);
            MMKVUtils.get(this).setShowWelcomePrivacyDialog(false);
            next();
        } else {
            final WelcomePrivacyDialog dialog = new WelcomePrivacyDialog(DkHomeActivity.this);
            dialog.open(new WelcomePrivacyDialog.PrivacyCallback() {
                @Override
                public void confirm() {
                    dialog.dismiss();
                    // Records agreement in every place that tracks it before next() builds the UI.
                    // setWebAccessConfirmed also queues enabling WebSession connections for when
                    // the app is ready.
                    HomePrivacyManager.get().setCurrentTimeAgree(true);
                    HomePrivacyManager.get().agree();
                    DkClientFactory.get().setEInkPrivacyAgree(true);
                    DkHomeApp.get().setWebAccessConfirmed(true);
                    HomePrivacyManager.get().reportPrivacyEvent("agree", "welcome");
                    MiStatManager.startup(DkHomeApp.get(), true);
                    next();
                }

                @Override
                public void cancel() {
                    finish();
                }
            });
        }
        Log.e("smallWidht", "" + getResources().getConfiguration().smallestScreenWidthDp);
        // Registration happens on both consent paths, even while the dialog is still open. Until
        // next() has run, triggerHomeKey does nothing because mHomeController is null.
        HomeKeyEventManager.get().addHomeLeyListener(this);
        HomeKeyEventManager.get().registerHomeKeyEventReceiver();
        mHadRegistered = true;
        FontUtils.getInstance().loadingTtf(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The guard makes unregistering happen only once and pairs it with the registration in
        // onCreate or onNewIntent.
        if (mHadRegistered) {
            mHadRegistered = false;
            HomeKeyEventManager.get().removeHomeLeyListener(this);
            HomeKeyEventManager.get().unregisterHomeKeyEventReceiver();
        }
    }


    @Override
    public void triggerHomeKey() {

        // Posted to the main thread because home-key events may arrive outside the UI flow. It
        // refocuses the shelf, closes popups and unwinds back navigation.
        if (mHomeController != null) {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    mHomeController.setShowTypeFocus(DkHomeController.ShowViewTag.DK_HOME_SHOW_SHELF);
                    mHomeController.dismissAllPopups();
                    mHomeController.interceptBack();
                }
            });
        }

    }

    private boolean forbiddenOtherDevicesOpen() {

        return false;
    }

    private void doloadPreBook(final int count) {
        // Loads only when write permission is held and the first-launch flag is still set. Once a
        // load succeeds, setFirstLaunchState clears the flag, so later calls from onResume skip
        // the work.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && DkHomeEnv.get().getFirstLaunchState()) {
            DkClientFactory.get().getShelfClient().loadPreloadBooks(new DkShelfClient.ShelfCallback<Boolean>() {

                @Override
                public void callback(Boolean aBoolean) {
                    if (aBoolean) {
                        DkHomeEnv.get().setFirstLaunchState();
                        ShelfFeature shelfFeature = queryFeature(ShelfFeature.class);
                        if (shelfFeature != null) {
                            shelfFeature.refreshShelf();
                        }
                    } else {
                        Debugger.get().printLine(LogLevel.INFO, "load_pre_book", "load pre book error count = " + count);
                        // Retries while count is below 3. Starting from 0, that gives at most four
                        // attempts, each scheduled 1000 after the last failure.
                        if (count < 3) {
                            MainThread.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    doloadPreBook(count + 1);
                                }
                            }, 1000);

                        }
                    }
                }
            });


        }
    }

    private boolean checkWritePermission() {
        int checkcode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkcode = DkHomeApp.get().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return (checkcode >= 0);
    }

    private void next() {
        // Assigning the controller first lets onNewIntent and triggerHomeKey act on it from here
        // on.
        mHomeController = new DkHomeController(this);
        setContentController(mHomeController);
        // A link in the launching intent is routed here, because onNewIntent only handles links
        // that arrive once the controller exists.
        Uri uri = getIntent().getData();
        if (uri != null) {
            onScheduleUri(uri);
        }
        // When permission is missing, the request result comes back through
        // onRequestPermissionsResult. When it is already granted, preloading starts at once.
        verifyPermissions(this);
    }

    private void checkCompatibility() {
        //版本兼容性检查
        DkClientFactory.get().queryDkReaderVersion(new ParamRunnable<String>() {
            @Override
            public void run(String readerVersion) {
                String version = String.valueOf(DkHomeApp.get().getVersionCode());
                if (!TextUtils.equals(readerVersion, version)) {
                    TipsDialog tipsDialog = new TipsDialog(DkHomeActivity.this, DkHomeApp.get().getString(R.string
                            .home_app__service__system_mismatch), true) {
                        @Override
                        protected void onConfirm() {
                            super.onConfirm();

                        }

                    };
                    tipsDialog.show();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passing 0 for both animations suppresses the transition animation, here and again in
        // onResume.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // On devices not flagged for DPI adjustment, density is scaled by DpiUtils' factor and
        // truncated to an int. For example, 320 scaled by 0.75 becomes 240. The override must be
        // applied in attachBaseContext, before resources are first used.
        if (!EInkUtils.isAdjustDpiDevices()) {
            Configuration configuration = new Configuration(newBase.getResources()
                    .getConfiguration());
            configuration.densityDpi = (int) (configuration.densityDpi * DpiUtils.calculateDpi
                    (getBaseContext(), configuration));
            applyOverrideConfiguration(configuration);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        overridePendingTransition(0, 0);
        sendBroadcast(new Intent("com.mas.refresh.exit"));
        // Repeated on every resume. It stops doing work after the first successful load because
        // the first-launch flag is cleared.
        doloadPreBook(0);
        // In fast-refresh mode an explicit screen refresh is requested before the automatic
        // refresh is set up.
        if (com.evlerio.home.utils.EInkUtils.getFastRefreshMode()) {
            com.evlerio.home.utils.EInkUtils.requestRefreshScreen();
        }
        com.evlerio.home.utils.EInkUtils.autoRefresh();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Storing the new intent means a later getIntent(), including the one in next(), sees this
        // link instead of the launching one.
        setIntent(intent);

        // Until next() has run, the link stays in the stored intent and next() schedules it.
        if (mHomeController != null) {
            onScheduleUri(getIntent().getData());
        }
        // Registers again only if onDestroy already cleared registration, so the listener is never
        // added twice.
        if (!mHadRegistered) {
            mHadRegistered = true;
            HomeKeyEventManager.get().addHomeLeyListener(this);
            HomeKeyEventManager.get().registerHomeKeyEventReceiver();
        }
    }

    private void onScheduleUri(final Uri uri) {
        if (uri != null) {
            // Deferred to the main thread. It assumes mHomeController is non-null, which both
            // callers ensure by calling only after next() has built it.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    mHomeController.dismissAllPopups();
                    mHomeController.clearPages();

                    // Only the exact paths "/store/" and "/search/" are special. Any other path,
                    // including a null one, falls back to the shelf tab with focus.
                    if (TextUtils.equals(uri.getPath(), "/store/")) {
                        mHomeController.setShowType(DkHomeController.ShowViewTag.DK_HOME_SHOW_STORE);
                    } else if (TextUtils.equals(uri.getPath(), "/search/")) {
                        mHomeController.showSearchView();
                    } else {
                        mHomeController.setShowType(DkHomeController.ShowViewTag.DK_HOME_SHOW_SHELF);
                        mHomeController.setShowTypeFocus(DkHomeController.ShowViewTag.DK_HOME_SHOW_SHELF);
                    }
                }
            });
        }
    }

    private void verifyPermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // Requests all three permissions under code 1 when write access is missing. The
                // result does not check requestCode.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            } else {
                doloadPreBook(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for READ_EXTERNAL_STORAGE, is checked. doloadPreBook then checks
        // WRITE_EXTERNAL_STORAGE itself before loading.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            doloadPreBook(0);
        } else {
            Log.d("DkHomeActivity", "onRequestPermissionsResult: -1");
        }
    }

    /**
     * Opens the system details screen for this package, where the user can grant permissions by
     * hand.
     */
    public void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
