package com.evlerio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.EInkReadingActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.store.StoreScreensAccess;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric (README): the manifest's application in the process the intent goes to, the
 * web API stand-in that a setting points the app at, then the activity started as the system starts it: the launcher
 * (optionally with a data URI, -Dstart.data=...), or in the reader process EInkReaderActivity for -Dstart.path=eink/...
 * or a book's file/content URI, and EInkReadingActivity for evlerio-reader://read/... . -Dstart.click="text,text" taps
 * the views showing those texts in turn, as a user would. Saves a PNG of the window (-Dstart.out, default
 * target/start.png) and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartProgram {
    private static String prop(String name) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() || value.startsWith("${") ? null : value;
    }

    @Test
    public void start() throws Exception {
        String data = prop("start.data");
        Class<? extends Activity> target = DkHomeActivity.class;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (data != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            if (data.startsWith("evlerio-reader://read")) {
                target = EInkReadingActivity.class;
            } else if (!data.startsWith("evlerio-home:")) {
                target = EInkReaderActivity.class;
            }
        }
        if (prop("start.path") != null) {
            target = EInkReaderActivity.class;
            intent.putExtra("path", prop("start.path"));
        }
        int port;
        if (target == DkHomeActivity.class) {
            AppHarness.setProcessName(AppHarness.PACKAGE);
            RuntimeEnvironment.getApplication();
            port = AppHarness.pointAtWebApi();
        } else {
            // A reader screen is opened from home: the user has agreed there and granted what home asked for.
            ReaderRun.start();
            port = ReaderRun.port;
        }
        System.out.println("web API stand-in on 127.0.0.1:" + port);
        intent.setComponent(new ComponentName(AppHarness.PACKAGE, target.getName()));
        Activity activity = Robolectric.buildActivity(target, intent).setup().get();
        settle();
        if (prop("start.click") != null) {
            for (String text : prop("start.click").split(",")) {
                View view = findText(roots(activity), text.trim());
                System.out.println(view == null ? "no view shows \"" + text + "\"" : "tap \"" + text + "\"");
                // A touch on a text that takes no clicks reaches the nearest clickable view holding it, or the list
                // that handles its items' touches (a finger's tap there).
                View taker = view;
                while (taker != null && !taker.isClickable() && taker.getParent() instanceof View) {
                    taker = (View) taker.getParent();
                }
                // A disabled button takes no tap, as under a finger.
                if (taker != null && taker.isEnabled()) {
                    StoreScreensAccess.tapIn(view.getRootView(), text.trim());
                    settle();
                }
            }
        }
        show(activity);
    }

    static void settle() throws InterruptedException {
        AppHarness.settle();
    }

    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    static View findText(List<View> roots, String text) {
        for (View root : roots) {
            View found = ViewTexts.findText(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void show(Activity activity) throws Exception {
        List<View> roots = roots(activity);
        View decor = roots.get(0);
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A book's page lays out its picture once a first draw asks for it: draw once, wait, then draw for the picture.
        for (View root : roots) {
            root.draw(canvas);
        }
        Thread.sleep(2000);
        settle();
        bitmap.eraseColor(0);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            // A window draws at its frame's time; here no frame draws, the time stays 0 and a view animation started
            // since (a bar flown out of the menu) would be drawn as before it began.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            canvas.save();
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f * (root == decor ? 0 : 1));
            root.draw(canvas);
            canvas.restore();
        }
        String out = prop("start.out") != null ? prop("start.out") : "target/start.png";
        File file = new File(out).getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        System.out.println("window saved: " + file);
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            ViewTexts.texts(root, texts);
            System.out.println((root == decor ? "window" : "dialog") + " texts: " + texts);
        }
    }
}
