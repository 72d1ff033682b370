package com.evlerio.reader.ui.personal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ViewTexts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader process started as the system starts it for an "eink/..." route of EInkReaderActivity, and a user's
 * taps and typing on what its window shows.
 */
public final class ReaderScreens {
    private static int sPort;

    private ReaderScreens() {
    }

    /** The application in the reader process, pointed at the web API stand-in; the storage permissions granted. */
    public static int startApp() throws Exception {
        AppHarness.setProcessName(AppHarness.READER_PROCESS);
        RuntimeEnvironment.getApplication();
        sPort = AppHarness.pointAtWebApi();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        return sPort;
    }

    /** A string of the app's resources, as the screens show it. */
    public static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    public static int port() {
        return sPort;
    }

    /** EInkReaderActivity for a route, as RouteUtils starts it; the network question answered "允许" once. */
    public static EInkReaderActivity open(String path, Intent extras) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, EInkReaderActivity.class.getName()));
        intent.putExtra("path", path);
        if (extras != null) {
            intent.putExtras(extras);
        }
        EInkReaderActivity activity = Robolectric.buildActivity(EInkReaderActivity.class, intent).setup().get();
        settle();
        Dialog dialog = shownDialog();
        if (dialog != null && ViewTexts.findText(dialog.getWindow().getDecorView(), "允许") != null) {
            tap(activity, "允许");
        }
        return activity;
    }

    /** Signs in on the login screen (eink/login) with a user name and password. */
    public static EInkReaderActivity login(String user, String password) throws Exception {
        EInkReaderActivity activity = open("eink/login", null);
        tap(activity, s(R.string.eink_account__login__password_input));
        type(activity, R.id.account__mi_login_view__name, user);
        type(activity, R.id.account__mi_login_view__password, password);
        tap(activity, s(R.string.eink_account__login__login));
        return activity;
    }

    /** What the QR code the window shows in this image view says, as a phone's camera reads it. */
    public static String readQrCode(android.app.Activity activity, int id) throws Exception {
        android.graphics.Bitmap bitmap = null;
        for (int i = 0; i < 20 && bitmap == null; i++) {
            android.widget.ImageView view = (android.widget.ImageView) activity.findViewById(id);
            if (view != null && view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                bitmap = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
            } else {
                settle();
            }
        }
        if (bitmap == null) {
            throw new AssertionError("no QR code shows in " + texts(activity));
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight(), pad = 8;
        int[] pixels = new int[(w + 2 * pad) * (h + 2 * pad)];
        java.util.Arrays.fill(pixels, 0xffffffff);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[(y + pad) * (w + 2 * pad) + x + pad] = bitmap.getPixel(x, y);
            }
        }
        com.google.zxing.RGBLuminanceSource source = new com.google.zxing.RGBLuminanceSource(w + 2 * pad, h + 2 * pad, pixels);
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(source))).getText();
    }

    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            AppHarness.settle();
        }
    }

    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps the view showing this text (in the dialog on top, else the window) as a finger would. */
    public static void tap(android.app.Activity activity, String text) throws InterruptedException {
        View view = null;
        Dialog dialog = shownDialog();
        if (dialog != null) {
            view = ViewTexts.findText(dialog.getWindow().getDecorView(), text);
        }
        if (view == null) {
            view = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + texts(activity));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Puts a finger on the window where this text shows, and lifts it (for lists that take taps by their gestures). */
    public static void touch(android.app.Activity activity, String text) throws InterruptedException {
        View view = ViewTexts.findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\" in " + texts(activity));
        }
        touch(view);
    }

    /** Puts a finger on the middle of this view's place in its window (the activity's or a dialog's), and lifts it. */
    public static void touch(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        View decor = view.getRootView();
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Types into the field of this id. */
    public static void type(android.app.Activity activity, int id, String text) {
        View root = shownDialog() != null && shownDialog().findViewById(id) != null
                ? shownDialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The texts the window (and a dialog on top) shows. */
    public static List<String> texts(android.app.Activity activity) {
        List<String> out = new ArrayList<>();
        ViewTexts.texts(activity.getWindow().getDecorView(), out);
        if (shownDialog() != null) {
            ViewTexts.texts(shownDialog().getWindow().getDecorView(), out);
        }
        return out;
    }

    public static String joined(android.app.Activity activity) {
        return String.join("|", texts(activity));
    }

}
