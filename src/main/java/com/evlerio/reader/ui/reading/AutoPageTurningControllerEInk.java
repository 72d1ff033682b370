/*
 * Runs timed automatic page turning for the e-ink reader. startAutoPageTurning first checks that
 * the current page is not the last one, then shows a toast, removes other reading menus and sets
 * the interval; once all pages are idle it creates a task that calls doAutoPageTurning after that
 * interval. Each doAutoPageTurning turns one page and schedules the next, ending the mode on the
 * last page. Scheduling uses a wakeup alarm when EInkUtils.canLiteForAutoPage() is true, and
 * otherwise uses MainThread.runLater with the screen timeout raised. A non-null mTurnPageRunnable
 * marks a pending turn, which pause/resume and the deactivate/activate lifecycle rely on to
 * suspend and restore turning.
 */
package com.evlerio.reader.ui.reading;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.evlerio.common.EInkUtils;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.einkreader.R;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.ui.SystemUiConditioner;
import com.evlerio.reader.common.ui.SystemUiMode;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.ui.general.DkToast;

public class AutoPageTurningControllerEInk extends AutoPageTurningBaseController implements SystemUiConditioner, IAutoPageTurning {
    /**
     * Non-null only while a turn is scheduled. pauseAutoPageTurning clears it,
     * resumeAutoPageTurning checks it so it never schedules twice, and onDeactive uses it to
     * decide whether a resume is owed.
     */
    private Runnable mTurnPageRunnable = null;          // 当前的自动翻页任务
    private boolean mAutoPageTurningOn = false;         // 是否处于自动翻页模式
    private boolean mDeactivePause = false;             // 退后台时是否进行了暂停

    private AlarmManager mAlarmManager;                 // ALARM 管理器
    /**
     * Interval in milliseconds, replaced by setPageTurningSpeed and passed both to the alarm and
     * to MainThread.runLater.
     */
    private int mPageTurningTime = 30000;               // 翻页时间间隔 30秒

    /**
     * Action of the broadcast sent after each page turn when isNeedNotifySystem is true.
     */
    private static final String SYSTEM_TOUCH_ACTIVITY_ACTION = "touch_activity_action";

    private final ReadingFeature mReadingFeature;
    private final ReaderFeature mReaderFeature;
    private final FrameLayout mContentView;
    /**
     * The auto page-down settings popup while it is shown, null otherwise. Its presence drives the
     * navigation bar color and the menu-showing state.
     */
    private Controller mShowingMenu = null;

    public AutoPageTurningControllerEInk(ManagedContextBase context) {
        super(context);
        mReadingFeature = getContext().queryFeature(ReadingFeature.class);
        mReaderFeature = getContext().queryFeature(ReaderFeature.class);
        // An empty, invisible FrameLayout serves as content; startAutoPageTurning makes it visible
        // and cancelAutoPageTurning hides it again.
        mContentView = new FrameLayout(getContext());
        mContentView.setVisibility(View.INVISIBLE);
        setContentView(mContentView);
        // Application-context AlarmManager, used only on the path where isNeedNotifySystem is
        // true.
        mAlarmManager = (AlarmManager) DkApp.get().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    // 当当前界面回到前台时，也继续自动翻页
    @Override
    protected void onActive(boolean fromOtherController) {
        // Registering as a SystemUiConditioner lets chooseNavigationBarColor take part. The flag
        // is cleared after resuming so that a later activation does not schedule a second time.
        super.onActive(fromOtherController);
        getContext().queryFeature(ReaderFeature.class).addSystemUiConditioner(this);
        if (mDeactivePause) {
            resumeAutoPageTurning();
            mDeactivePause = false;
        }
    }

    // 当界面退后台时，自动翻页暂停
    @Override
    protected void onDeactive() {
        // Pausing is recorded only when a turn is actually scheduled. A controller that is on but
        // still waiting for pages to go idle is not marked, so it is not resumed by onActive.
        getContext().queryFeature(ReaderFeature.class).removeSystemUiConditioner(this);
        if (mTurnPageRunnable != null) {
            pauseAutoPageTurning();
            mDeactivePause = true;
        }
        super.onDeactive();
    }

    @Override
    public void chooseNavigationBarColor(Optional<Integer> color) {
        // An inactive controller leaves the color untouched; while the settings popup is shown,
        // the navigation bar is forced to black.
        if (!isActive()) {
            return;
        }
        if (mShowingMenu != null) {
            color.setValue(Color.BLACK);
        }
    }

    @Override
    protected boolean onBack() {
        // The base class gets the first chance at back. Only if it declines does back end auto
        // turning, and the event is then consumed.
        if (super.onBack()) {
            return true;
        }
        if (isAutoPageTurningOn()) {
            stopAutoPageTurning();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onShowMenu() {
        // The settings popup opens only while auto turning is on and no popup is already shown;
        // returning false lets the caller handle the menu.
        if (isAutoPageTurningOn() && mShowingMenu == null) {
            mShowingMenu = new AutoPageDownSettingController(getContext());
            showPopup(mShowingMenu);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onHideMenu() {
        if (mShowingMenu != null) {
            // The detach request comes back through onRequestDetach, which is where mShowingMenu
            // is cleared.
            mShowingMenu.requestDetach();
            return true;
        }
        return false;
    }

    @Override
    protected boolean onCheckMenuShowing() {
        return mShowingMenu != null;
    }

    @Override
    public void onReadingSizeChanged() {
    }

    @Override
    protected boolean onRequestDetach(Controller request) {
        // The popup is dismissed and the field cleared only when its content view has no running
        // animation. Either way the request counts as handled, so during an animation mShowingMenu
        // stays set.
        if (request.contains(mShowingMenu)) {
            if (mShowingMenu.getContentView().getAnimation() == null) {
                dismissPopup(mShowingMenu);
                mShowingMenu = null;
            }
            return true;
        }
        return super.onRequestDetach(request);
    }

    @Override
    public void startAutoPageTurning() {
        // Repeated starts are ignored. Starting on the last page only shows the reach-last-page
        // prompt and leaves the mode off.
        if (isAutoPageTurningOn()) {
            return;
        }
        ReadingFeature reading = mReadingFeature;
        PageAnchor docEndPageAnchor = mReadingFeature.getCurrentPageDrawable().getPageAnchor();
        if (reading.isLastPage(docEndPageAnchor)) {
            mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_last_page));
            return;
        }
        // 对首次进入自动翻页作提示
        int pageDownSpeed = mReadingFeature.getPrefs().getAutoPageDownSpeed();
        // The toast shows the preference divided by 100. A preference of 3000 displays 30, while
        // setPageTurningSpeed turns the same value into 30000 ms.
        DkToast.makeText(getContext(), String.format(getString(R.string.eink_reading__auto_pagedown_view__start), pageDownSpeed / 100), Toast.LENGTH_LONG).show();
        mAutoPageTurningOn = true;
        // When the system is not notified, the screen timeout is set to Integer.MAX_VALUE;
        // cancelAutoPageTurning sets it back to 0.
        if (!isNeedNotifySystem()) {
            // 非标准墨水屏时设置屏幕为常亮
            DkApp.get().getTopManagedActivity().setScreenTimeout(Integer.MAX_VALUE);
        }
        mReadingFeature.changeReadingMode(1, 4);  // 翻页时移除阅读界面上其他的菜单
        mReadingFeature.changeReadingMode(1, 8);
        // Audio reading is paused so it does not run alongside automatic turning.
        mReadingFeature.pauseAudioText();
        // 准备自动翻页
        mContentView.setVisibility(View.VISIBLE);
        setPageTurningSpeed(pageDownSpeed);
        // The first task is created only after all pages are idle, and not at all if the reader is
        // quitting by then. Until it runs, mTurnPageRunnable stays null, so a pause in that window
        // has nothing to cancel.
        mReadingFeature.runOnAllPagesIdle(new Runnable() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.N)
            public void run() {
                if (mReadingFeature.isQuiting()) {
                    return;
                }
                // 创建新的翻页任务
                mTurnPageRunnable = new Runnable() {
                    @Override
                    public void run() {
                        doAutoPageTurning();
                    }
                };
                startPageTurningAction(mPageTurningTime);
            }
        });
    }

    @Override
    public void stopAutoPageTurning() {
        if (!isAutoPageTurningOn()) {
            return;
        }
        cancelAutoPageTurning();
    }

    @Override
    public void cancelAutoPageTurning() {
        if (!isAutoPageTurningOn()) {
            return;
        }
        // Any open settings popup is detached as the mode ends.
        if (mShowingMenu != null) {
            mShowingMenu.requestDetach();
        }
        DkToast.makeText(getContext(), R.string.reading__auto_pagedown_view__end, Toast.LENGTH_LONG).show();
        mAutoPageTurningOn = false;
        mDeactivePause = false;     // 退出自动翻页时不需要继续翻页，并置标识为假
        // 停止翻页
        cancelPageTurningAction();  // 清除翻页任务
        mTurnPageRunnable = null;
        // 关闭屏幕常亮
        if (DkApp.get().getTopManagedActivity() != null) {
            DkApp.get().getTopManagedActivity().setScreenTimeout(0);
        }
        mContentView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean isAutoPageTurningOn() {
        return mAutoPageTurningOn;
    }

    @Override
    public void pauseAutoPageTurning() {
        // With nothing scheduled there is nothing to pause. The mode flag stays on, so a later
        // resume starts a fresh task.
        if (mTurnPageRunnable == null) {
            return;
        }
        cancelPageTurningAction();
        mTurnPageRunnable = null;
    }

    @Override
    public void resumeAutoPageTurning() {
        // An already scheduled task makes resume a no-op, which prevents two pending turns at
        // once.
        if (mTurnPageRunnable != null) {
            return;
        }
        mTurnPageRunnable = new Runnable() {
            @Override
            public void run() {
                doAutoPageTurning();
            }
        };
        startPageTurningAction(mPageTurningTime);
    }

    @Override
    public void setPageTurningSpeed(int seconds) {
        int speedInSecond = seconds;
        // The argument is multiplied by 10 to give milliseconds; for example 3000 becomes 30000.
        // It takes effect at the next scheduling, not for a turn already queued.
        mPageTurningTime = speedInSecond * 10;
    }

    /**
     * 实际的自动翻页任务
     */
    private void doAutoPageTurning() {
        // A callback arriving after cancellation does nothing. On the last page it prompts,
        // passing 500 to the prompt, and cancels. Otherwise it turns a page, broadcasts if
        // required and schedules the next turn, which forms the repeat loop.
        if (!isAutoPageTurningOn()) {
            return;
        }
        ReadingFeature reading = mReadingFeature;
        PageAnchor docEndPageAnchor = mReadingFeature.getCurrentPageAnchor();
        if (reading.isLastPage(docEndPageAnchor)) {
            mReaderFeature.prompt(getString(R.string.reading__shared__reach_last_page),500);
            cancelAutoPageTurning();
        } else {
            mReadingFeature.pageDown();
            if (isNeedNotifySystem()) {
                // 标准墨水屏需要通知系统已翻页
                sendPageDownBroadcast();
            }
            startPageTurningAction(mPageTurningTime);
        }
    }

    /**
     * 设置墨水屏翻页提醒消息
     */
    @SuppressLint("NewApi")
    private void startPageTurningAction(long time) {
        // The alarm path sets an ELAPSED_REALTIME_WAKEUP alarm at the current elapsed time plus
        // the delay, so it fires even if the device sleeps. The null handler delivers onAlarm on
        // the main looper.
        if (isNeedNotifySystem()) {
            long exactTime = SystemClock.elapsedRealtime() + time ;
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, exactTime,
                    "statusBar.Alarm1", mPageAlarmListener, null);
        } else {
            // The other path posts the current mTurnPageRunnable on the main thread after
            // mPageTurningTime.
            MainThread.runLater(mTurnPageRunnable, mPageTurningTime);
        }
    }

    /**
     * 取消墨水屏翻页提醒
     */
    @SuppressLint("NewApi")
    private void cancelPageTurningAction() {
        // Cancels whichever mechanism isNeedNotifySystem selects at this moment; the same check
        // chooses the mechanism when scheduling.
        if (isNeedNotifySystem()) {
            if (mPageAlarmListener != null) {
                mAlarmManager.cancel(mPageAlarmListener);
            }
        } else {
            MainThread.cancel(mTurnPageRunnable);
        }
    }

    /**
     * 墨水屏翻页消息提醒
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    final AlarmManager.OnAlarmListener mPageAlarmListener = new AlarmManager.OnAlarmListener() {
        @Override
        public void onAlarm() {
            mTurnPageRunnable.run();
        }
    };

    /**
     * 发送标准墨水屏翻页广播
     */
    private void sendPageDownBroadcast() {
        // Broadcast with only the action set, sent through the application context.
        Intent intent=new Intent();
        intent.setAction(SYSTEM_TOUCH_ACTIVITY_ACTION);
        DkApp.get().getApplicationContext().sendBroadcast(intent);
    }

    private boolean isNeedNotifySystem() {
        // Evaluated and logged on every call, so scheduling, cancelling and broadcasting each
        // follow what EInkUtils reports at that time.
        boolean needNotifySystem = EInkUtils.canLiteForAutoPage();
        Log.d(this.getClass().getSimpleName(), "isNeedNotifySystem:" + needNotifySystem);
        return needNotifySystem;
    }

    @Override
    public void chooseStatusBarStyle(Optional<Boolean> showStatusBar) {
    }

    @Override
    public void chooseNavigationBarMode(Optional<SystemUiMode> navigationBarMode) {
    }
}
