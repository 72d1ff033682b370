/*
 * Drives one one-second tick shared by every registered listener, and pauses and resumes it with
 * the app's main activity. Registering and unregistering are handed to MainThread.run. The first
 * registration starts a daemon Timer and removing the last listener stops it. Each timer firing
 * hands a loop over the listener list to MainThread.run. Pausing the main activity stops the timer
 * but keeps the listeners, resuming restarts it if any remain, and destroying it also drops every
 * listener.
 */
package com.evlerio.core.sys.DkCountDownTimer;

import android.app.Activity;
import android.os.Bundle;

import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.app.SingletonWrapper;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.DkApp;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class DkCountDownTimerManager implements Singleton, ActivityLifecycleMonitor {

    static SingletonWrapper<DkCountDownTimerManager> sWrapper = new SingletonWrapper<DkCountDownTimerManager>();
    private Timer timer = null;
    private TimerTask task = null;

    public static void startup() {
        sWrapper.set(new DkCountDownTimerManager());
    }

    public static DkCountDownTimerManager get() {
        return sWrapper.get();
    }

    /**
     * Copy-on-write, so the tick loop walks a snapshot and a listener can unregister from inside
     * onTick without disturbing the iteration; addIfAbsent keeps each listener only once.
     */
    CopyOnWriteArrayList<DkCountDownTimerListener> registers = new CopyOnWriteArrayList<DkCountDownTimerListener>();


    private DkCountDownTimerManager() {
        DkApp.get().addActivityLifecycleMonitor(this);
    }

    /**
     * 间隔1秒回调一次
     */
    private void start() {
        // A non-null task doubles as the running flag, so repeated registrations keep a single
        // timer. A new Timer is built each time because a cancelled Timer cannot be scheduled
        // again.
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    notifyClick();
                }
            };
            timer = new Timer(true);
            // Zero delay fires the first tick at once, then one every 1000 ms on the timer's
            // thread.
            timer.schedule(task, 0, 1000);
        }
    }

    private void stop() {
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        // Nulling both lets the next start() build a fresh pair.
        task = null;
        timer = null;

    }

    private void notifyClick() {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DkCountDownTimerListener register : registers) {
                    register.onTick();
                }
            }
        });
    }

    public final void addCountDownTimerListener(final DkCountDownTimerListener register) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                registers.addIfAbsent(register);
                start();
            }
        });

    }

    public final void removeCountDownTimerListener(final DkCountDownTimerListener register) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                registers.remove(register);
                if (registers.isEmpty()) {
                    stop();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle info) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isMainActivity(activity)) {
            stop();
            registers.clear();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isMainActivity(activity)) {
            stop();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Listeners kept through a pause are why the timer restarts here; with none left it stays
        // stopped.
        if (isMainActivity(activity) && registers.size() > 0) {
            start();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    private boolean isMainActivity(Activity activity) {
        return DkApp.get().getMainActivityClass().isInstance(activity);
    }

}
