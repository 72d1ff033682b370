package com.evlerio.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ViewTexts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The home process started as the system starts it, and a user's taps on what its window shows. */
public final class HomeScreens {
    private static ActivityController<DkHomeActivity> sLaunched;

    private HomeScreens() {
    }

    /** The application in the main process, pointed at the web API stand-in. */
    public static void startApp() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        RuntimeEnvironment.getApplication();
        AppHarness.pointAtWebApi();
    }

    /** The launcher activity, started by the launcher (with a data URI when given). */
    public static DkHomeActivity launch(String data) throws Exception {
        sLaunched = Robolectric.buildActivity(DkHomeActivity.class, intent(data)).setup();
        AppHarness.settle();
        return sLaunched.get();
    }

    /** The launcher's intent, or a VIEW intent of this URI sent to the activity whose manifest filter takes it. */
    public static Intent intent(String data) {
        if (data == null) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeActivity.class.getName()));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity takes " + data);
        }
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** The URI sent again to the running launcher activity (it is singleTask). */
    public static void sendAgain(String data) throws Exception {
        sLaunched.newIntent(intent(data));
        AppHarness.settle();
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The welcome privacy dialog is up. */
    public static boolean welcomeShown() {
        Dialog dialog = shownDialog();
        return dialog != null && dialog.findViewById(R.id.privacy__privacy_version_confirm_bt) != null;
    }

    /** Taps the view showing this text (in the dialog on top, else the window) as a finger would. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        View view = null;
        Dialog dialog = shownDialog();
        if (dialog != null) {
            view = ViewTexts.findText(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHarness.settle();
    }

    /** Puts a finger on the window where the text starting so shows, and lifts it. */
    public static void touch(Activity activity, String text) throws InterruptedException {
        View view = findStart(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        touch(activity, view);
    }

    /** Puts a finger on the window at the middle of this view's place, and lifts it. */
    public static void touch(Activity activity, View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.settle();
    }

    /** The home screen's content area shows a view of this type. */
    public static boolean contentShows(Activity activity, Class<? extends View> type) {
        View content = content(activity);
        return content != null && find(content, type) != null;
    }

    /** The first view of this type the window shows. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findStart(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findStart(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the tab bar shows, in order. */
    public static List<String> tabs() {
        return texts(DkHomeController.getHomeTabbarView());
    }

    /** The title of the selected tab. */
    public static String selectedTab() {
        ViewGroup bar = DkHomeController.getHomeTabbarView();
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).isSelected()) {
                return texts(bar.getChildAt(i)).get(0);
            }
        }
        return null;
    }

    /** What the home screen's content area shows now. */
    public static View content(Activity activity) {
        ViewGroup content = activity.findViewById(R.id.home__content__view);
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(content.getChildCount() - 1);
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        ViewTexts.texts(view, out);
        return out;
    }

}
