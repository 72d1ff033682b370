package com.evlerio.home.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ViewTexts;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import webapi.WebApiServer;

/** The home process as the store screens find it: started, consent saved, pointed at the web API stand-in. */
final class StoreScreens {
    private StoreScreens() {
    }

    /** Starts the home process with the agreement saved as the welcome dialog saves it; gives the stand-in. */
    static WebApiServer startHome() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        int port = AppHarness.pointAtWebApi();
        com.evlerio.home.DkHomeApp.get().setWebAccessConfirmed(true);
        AppHarness.settle();
        return WebApiServer.get(port);
    }

    /** The home process with the reader's process up beside it and its agent service bound, as the system runs them. */
    static WebApiServer startHomeAndReader() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        int port = AppHarness.pointAtWebApi();
        com.evlerio.home.DkHomeApp.get().setWebAccessConfirmed(true);
        AppHarness.settle();
        return WebApiServer.get(port);
    }

    /** Lets the app's threads and the screen's timed posts (list refreshes, frames) run. */
    static void settle() throws InterruptedException {
        AppHarness.settle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        AppHarness.settle();
    }

    /** A plain activity of the home process showing one controller, as the home screen shows its tabs. */
    public static class Host extends ManagedActivity {
        interface Make {
            Controller make(ManagedActivity host);
        }

        static Make sMake;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentController(sMake.make(this));
        }
    }

    static Host host(Host.Make make) throws Exception {
        Host.sMake = make;
        Host host = org.robolectric.Robolectric.buildActivity(Host.class).setup().get();
        AppHarness.settle();
        return host;
    }

    /** The home screen as the launcher starts it (the store tab is its default tab). */
    static Activity startHomeScreen() throws Exception {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER)
                .setComponent(new android.content.ComponentName(AppHarness.PACKAGE, com.evlerio.home.DkHomeActivity.class.getName()));
        Activity activity = org.robolectric.Robolectric.buildActivity(com.evlerio.home.DkHomeActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The signed-in account as the reader process hands it to the home side. */
    static void signIn(String userId, String token) {
        com.evlerio.reader.services.LoginAccountInfo info = new com.evlerio.reader.services.LoginAccountInfo();
        info.mAccountUuid = userId;
        info.mAccountLoginName = userId;
        info.mAccountLoginToken = token;
        com.evlerio.home.domain.account.AccountManager.get().setAccountInfo(info);
    }

    /** Taps the visible view showing this text (searched from the front-most view), as a user would. */
    static void tap(Activity activity, String text) throws Exception {
        View view = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                view = ViewTexts.findText(dialog.getWindow().getDecorView(), text);
            }
        }
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + windowTexts(activity));
        }
        touch(view);
        settle();
    }

    /** Holds a finger on the view showing this text past the long-press time, then lifts it. */
    static void longPress(Activity activity, String text) throws Exception {
        View view = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + windowTexts(activity));
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    static void tapIn(View root, String text) throws Exception {
        View view = ViewTexts.findText(root, text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\" in " + texts(root));
        }
        touch(view);
        settle();
    }

    /** A touch on a view lands on it or on the nearest clickable view holding it. */
    static void touch(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (target.isClickable()) {
            target.performClick();
            return;
        }
        // No view of its own takes the click (a list or grid handles its items' touches): a finger's tap there.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        root.dispatchTouchEvent(down);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(60));
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 60, android.view.MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** A finger put down a quarter of the way in, halfway down the window, moved right in steps to three quarters and lifted. */
    static void dragRight(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 4f, y = decor.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 11 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now + 20 * i, action, x + Math.min(i, 10) * x / 5, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /** Where the view lies in its window. */
    static android.graphics.Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        ViewTexts.texts(view, out);
        return out;
    }

    static List<String> windowTexts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

}
