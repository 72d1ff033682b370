/*
 * Builds Intents that send the user to other screens: the e-ink reader activity, which picks its
 * screen from a "path" extra; deep-link URIs for reading, store and comment pages; and system or
 * vendor settings screens. Routes that need a result register a one-shot listener on a
 * ManagedActivity before calling startActivityForResult, match results by request code, and remove
 * the listener once it fires. Settings, Bluetooth, Wi-Fi and update routes go through
 * startActivitySafely, which drops launch failures, while the other routes let startActivity throw
 * to the caller.
 */
package com.evlerio.reader.common.route;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedApp;
import com.evlerio.reader.common.ui.LoginDialogBase;
import com.evlerio.reader.services.ShelfBookId;

import java.util.List;

/**
 * Holds only static routes; the request codes below tell each pending flow's listener which
 * results belong to it, so a listener ignores results meant for the others.
 */
public final class RouteUtils {
    public static final String LOGIN_WE_CHAT_CHANNEL = "wechat_channel";
    public static final String LOGIN_MI_CHANNEL = "mi_channel";
    /**
     * Login uses 17, purchase uses 18 and passport uses 19; these must stay distinct, or one
     * flow's listener would consume and remove itself on another flow's result.
     */
    public static final int REQ_CODE = 17;
    public static final int REQ_PURCHASES_CODE = 18;
    public static final int REQ_LOGIN_CODE = 19;

    /**
     * Shows a channel-choice dialog; each choice calls the two-argument overload with the matching
     * channel constant, and closing the dialog starts nothing.
     */
    public static void routeToLogin(final ManagedActivity activity) {
        LoginDialogBase dialog = new LoginDialogBase(activity, new LoginDialogBase.LoginDialogInterface() {
            @Override
            public void choseMiLogin() {
                Intent intent = new Intent();
                intent.putExtra("channel", "mi_channel");
                routeToLogin(activity, LOGIN_MI_CHANNEL);
            }

            @Override
            public void choseWeChatLogin() {
                Intent intent = new Intent();
                intent.putExtra("channel", "wechat_channel");
                routeToLogin(activity, LOGIN_WE_CHAT_CHANNEL);
            }

            @Override
            public void closeDialog() {

            }
        });
        dialog.show();
    }

    /**
     * Shows a loading dialog while the reader handles the "eink/login" path; the listener
     * dismisses it on the first REQ_CODE result, whatever the result code, so a cancelled login
     * also clears it.
     */
    public static void routeToLogin(final ManagedActivity activity, String channel) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/login");
        intent.putExtra("channel", channel);
        final LoadingDialog dialog = new LoadingDialog(activity);
        dialog.show();
        // The listener is attached before the launch so the result cannot arrive with nothing
        // listening; it removes itself after one matching result, so each call handles exactly one
        // result.
        activity.addOnActivityResultListener(new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == REQ_CODE) {
                    dialog.dismiss();
                    activity.removeOnActivityResultListener(this);
                }
            }
        });
        activity.startActivityForResult(intent, REQ_CODE);
    }

    public static void routeToSettings(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.mgs.settings",
                "com.mgs.settings.MgsSettingsActivity"));
        // An empty list means the vendor settings activity is not installed, so the code falls
        // back to the generic system settings screen instead of letting startActivity fail.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            context.startActivity(intent);
        } else {
            startActivitySafely(context, new Intent(android.provider.Settings.ACTION_SETTINGS));
        }
    }

    /**
     * Uses plain startActivity, so if the reader package is absent the launch exception reaches
     * the caller; the note, experience, reading-settings, charge and cloud routes behave the same
     * way.
     */
    public static void routeToPurchased(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/purchased");
        context.startActivity(intent);
    }

    public static void routeToNote(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/note");
        context.startActivity(intent);
    }

    public static void routeToExperience(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/experience");
        activity.startActivity(intent);
    }

    /**
     * Implicit Intent resolved only by its data URI, since no action is set.
     */
    public static void routeToWiki(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("evlerio-reader://wifi"));
        context.startActivity(intent);
    }

    /**
     * Goes through startActivitySafely, so on devices without a Bluetooth settings screen the call
     * does nothing.
     */
    public static void rooteToBlueToothSetting(Context context) {
        startActivitySafely(context, new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    public static void routeToReadingSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/reading/settings");
        activity.startActivity(intent);
    }

    /**
     * The caller's listener is called once, with the REQ_LOGIN_CODE result, after the wrapper has
     * already removed itself, so the caller does not need to unregister anything.
     */
    public static void routeToPassportHybridWebView(final ManagedActivity activity, String url, final ManagedActivity.OnActivityResultListener listener) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/passport");
        intent.putExtra("url", url);
        activity.addOnActivityResultListener(new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == REQ_LOGIN_CODE) {
                    activity.removeOnActivityResultListener(this);
                    listener.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
        activity.startActivityForResult(intent, REQ_LOGIN_CODE);
    }

    public static void routeToBookDetail(Context context, String bookId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("evlerio-home://store"));
        // The book id travels as an extra rather than in the URI, so the receiving store page must
        // read it from the extras.
        intent.putExtra("bookId", bookId);
        context.startActivity(intent);
    }

    public static void routeToCommentView(Context context, String bookId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("evlerio-home://comment/list/"));
        intent.putExtra("bookId", bookId);
        context.startActivity(intent);
    }

    public static void routeToSystemUpdateView(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(
                "com.abupdate.fota_demo_iot",
                "com.abupdate.fota_demo_iot.view.activity.MainActivity"));
        // On devices without this update app, startActivitySafely makes the call do nothing.
        startActivitySafely(context, intent);
    }

    public static void routeToDeviceSetting(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Picks the settings package by device type; both branches launch through
        // startActivitySafely, so a component that does not exist fails silently.
        if (EInkUtils.is307Device()) {
            intent.setComponent(new ComponentName(
                    "com.moan.setting",
                    "com.moan.setting.setting.DevicesSettingsActivity"));
        } else {
            intent.setComponent(new ComponentName(
                    "com.mgs.settings",
                    "com.mgs.settings.DevicesSettingsActivity"));
        }
        startActivitySafely(context, intent);
    }

    public static void routeToAboutDevice(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same device check as the device-settings route, choosing between two activities of the
        // system settings package.
        if (EInkUtils.is307Device()) {
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$MyDeviceInfoActivity"));
        } else {
            intent.setComponent(new ComponentName(
                    "com.android.settings",
                    "com.android.settings.Settings$StatusActivity"));
        }
        startActivitySafely(context, intent);
    }

    public static void routeToChargeBookCoin(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/charge");
        context.startActivity(intent);
    }

    public static void routeToPurchase(final ManagedActivity activity, Bundle bundle, final ManagedActivity.OnActivityResultListener listener) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivity"));
        intent.putExtra("path", "eink/purchase");
        // The caller's bundle is copied in after "path", and putExtras replaces existing keys, so
        // a "path" entry in the bundle would replace the purchase route.
        intent.putExtras(bundle);
        activity.addOnActivityResultListener(new ManagedActivity.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results with other request codes are left to their own listeners; this one
                // removes itself before handing the purchase result to the caller.
                if (requestCode == REQ_PURCHASES_CODE) {
                    activity.removeOnActivityResultListener(this);
                    listener.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
        activity.startActivityForResult(intent, REQ_PURCHASES_CODE);
    }

    public static void routeToWifiSetting(Context context) {
        startActivitySafely(context, new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Targets the NoConfigChanges variant of the reader activity rather than EInkReaderActivity.
     */
    public static void routeToCloud(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.evlerio.einkreader",
                "com.evlerio.einkreader.EInkReaderActivityForNoConfigChanges"));
        intent.putExtra("path", "eink/cloud");
        context.startActivity(intent);
    }

    /**
     * Passes -1 to mean no position; the two-argument overload appends a position only when it is
     * zero or greater.
     */
    public static void openBook(ShelfBookId id) {
        openBook(id, -1);
    }

    public static void openBook(ShelfBookId id, long nativePosition) {
        try {
            String url = "evlerio-reader://read/book/" + id.getValidBookId();

            if (nativePosition >= 0){
                url = url + "/" + nativePosition;
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri uri = Uri.parse(url);
            intent.putExtra("miback", true);
            intent.setData(uri);
            ManagedApp.get().getTopActivity().startActivity(intent);
        } catch (Exception e) {
            Log.d("BookOpenUtils","openBook error");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A null context or intent makes this a no-op, and any exception from startActivity is
     * swallowed, so callers get no sign that nothing opened.
     */
    private static void startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
