/*
 * Hosts an e-ink reading session started from an intent URI, and saves power while the reader sits
 * idle. handleIntent turns the intent data into an EInkReaderController and installs it as the
 * content controller, or finishes the activity. EInkPowerSaver keeps a deadline in mUnlockTime
 * that user input, resume, redraws and focus gain push later. When the deadline passes and
 * conditions still allow, it broadcasts a read-mode request. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, stops auto page turning.
 */
package com.evlerio.einkreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.TopWindow;
import com.evlerio.reader.DkSimpleActivity;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.monitors.BatteryMonitor;
import com.evlerio.reader.ui.reading.ReadingFeature;

import java.util.List;

public class EInkReadingActivity extends DkSimpleActivity {

    private EInkPowerSaver mPowerSaver = null;
    private EInkReaderController mReaderController = null;
    private AutoPageOnReceiver mAutoPageOnReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReaderEnv.get().setShouldShowPrivacyAgreement(false);
        // The power saver is created before handleIntent, because handleIntent may call finish and
        // onResume and onUserInteraction use mPowerSaver.
        mPowerSaver = new EInkPowerSaver();
        handleIntent(getIntent());
        registerTurningReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so handleIntent and later getIntent calls see the new intent;
        // a new controller replaces the previous one.
        setIntent(intent);
        handleIntent(getIntent());
    }

    private void registerTurningReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.receiver.dk.auto_page");
        mAutoPageOnReceiver = new AutoPageOnReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mAutoPageOnReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume restarts the idle countdown at 3000 ms.
        mPowerSaver.keepPower(3000);
        if (EInkUtils.getFastRefreshMode()) {
            try {
                // Only in fast refresh mode; a failure to send this broadcast is ignored.
                Intent intent = new Intent("android.eink.force.refresh");
                ManagedApp.get().sendBroadcast(intent);
            } catch (Throwable ignore) {
                // do nothing
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate via registerTurningReceiver.
        LocalBroadcastManager.getInstance(EInkReadingActivity.this).unregisterReceiver(mAutoPageOnReceiver);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every key or touch pushes the power-saving deadline to at least 3000 ms from now.
        mPowerSaver.keepPower(3000);
    }

    private void handleIntent(Intent intent) {
        setScreenTimeout(0);
        List<String> segs = UriUtils.safeParsePath(intent.getData());
        // Example: path segments ["book", "abc", "1200"] give bid "abc" and position 1200; a
        // non-numeric third segment leaves the position at -1.
        if (segs.size() >= 2 && segs.get(0).equals("book")) {
            String bid = segs.get(1);
            long lastReadPosition = -1;
            if (segs.size() >= 3) {
                try {
                    lastReadPosition = Long.valueOf(segs.get(2));
                } catch (Throwable ignore) {
                }
            }
            mReaderController = EInkReaderController.from(this, bid, lastReadPosition);
            setContentController(mReaderController);
        } else if (UriUtils.matchesScheme(intent.getData(), "content", "file")) {
            mReaderController = EInkReaderController.from(this, intent.getData());
            setContentController(mReaderController);
        } else {
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus blocks the power-saving broadcast; gaining focus while a timer is pending
        // pushes the deadline at least 2000 ms out.
        mPowerSaver.mCanSendBroadcast = hasFocus;
        if (hasFocus && mPowerSaver.mUnlockTime > 0) {
            mPowerSaver.mUnlockTime = Math.max(mPowerSaver.mUnlockTime, System.currentTimeMillis() + 2000);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 100 closes the reader; result 101 resumes auto page turning on the reading
        // controller.
        if (resultCode == 100) {
            finish();
        } else if (resultCode == 101) {
            mReaderController.getReaderController().resumeAutoPageTurning();
        }
    }

    /**
     * Tracks the idle deadline in mUnlockTime, where 0 means no timer is pending, and registers
     * itself as a draw listener on the window's decor view.
     */
    private class EInkPowerSaver implements ViewTreeObserver.OnDrawListener {

        private long mUnlockTime = 0;
        private boolean mCanSendBroadcast = true;

        public EInkPowerSaver() {
            getWindow().getDecorView().getViewTreeObserver().addOnDrawListener(this);
        }

        /**
         * Example: keepPower(3000) at t=0 sets the deadline to 3000 and posts a check; input at
         * t=2000 moves it to 5000, so the check at 3000 re-posts itself for 2000 ms and fires at
         * 5000. If no timer is pending and power saving is not needed, nothing is scheduled.
         */
        public void keepPower(int ms) {
            long now = System.currentTimeMillis();
            if (mUnlockTime > 0) {
                mUnlockTime = Math.max(mUnlockTime, now + ms);
                Debugger.get().printLine(LogLevel.INFO, EInkPowerSaver.class.getName(), "save power in %dms", (mUnlockTime - now));
            } else if (needsPowerSaving()) {
                mUnlockTime = now + ms;
                Debugger.get().printLine(LogLevel.INFO, EInkPowerSaver.class.getName(), "save power in %dms", (mUnlockTime - now));
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        long current = System.currentTimeMillis();
                        // Once the deadline passes, conditions are checked again before
                        // broadcasting, and mUnlockTime returns to 0 either way, so the next
                        // keepPower starts a new timer.
                        if (current >= mUnlockTime) {
                            if (needsPowerSaving()) {
                                savePower();
                            }
                            mUnlockTime = 0;
                        } else {
                            MainThread.runLater(this, mUnlockTime - current);
                            Debugger.get().printLine(LogLevel.INFO, EInkPowerSaver.class.getName(), "save power in %dms", (mUnlockTime - current));
                        }
                    }
                }, ms);
            }
        }

        @Override
        public void onDraw() {
            if (mUnlockTime > 0) {
                // Each redraw while a timer is pending keeps the deadline at least 2000 ms away.
                mUnlockTime = Math.max(mUnlockTime, System.currentTimeMillis() + 2000);
            }
        }

        /**
         * Every check must pass: focus held, not finishing, resumed, not on power, no top window
         * showing, a content controller with reading feature, power-saving preference on and auto
         * page turning off.
         */
        private boolean needsPowerSaving() {
            if (!mCanSendBroadcast) {
                return false;
            }
            if (isFinishing()) {
                return false;
            }
            if (!hasResume()) {
                return false;
            }
            if (BatteryMonitor.get().isAnyPlugged()) {
                return false;
            }
            if (TopWindow.listShowingWindows().size() > 0) {
                return false;
            }
            if (getContentController() == null) {
                return false;
            }
            ReaderFeature readerFeature = getContentController().getContext().queryFeature(ReaderFeature.class);
            if (readerFeature == null) {
                return false;
            }
            ReadingFeature feature = readerFeature.getReadingFeature();
            if (feature == null) {
                return false;
            }
            if (!feature.getPrefs().getPowerSavingMode()) {
                return false;
            }
            if (feature.isAutoPageTurningOn()) {
                return false;
            }
            return true;
        }

        private void savePower() {
            try {
                Debugger.get().printLine(LogLevel.INFO, EInkPowerSaver.class.getName(), "save power soon!!!");
                Intent intent = new Intent("com.mas.readmode.once");
                // Sent as a global broadcast; any exception is swallowed.
                sendBroadcast(intent);
            } catch (Throwable ignore) {
                // do nothing
            }
        }
    }

    /**
     * Any broadcast with the action registered in registerTurningReceiver stops auto page turning,
     * whatever the intent carries.
     */
    private class AutoPageOnReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            stopAutoPageTurning();
        }
    }

    private void stopAutoPageTurning() {
        mReaderController.getReaderController().stopAutoPageTurning();
    }
}
