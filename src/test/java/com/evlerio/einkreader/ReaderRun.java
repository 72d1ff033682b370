package com.evlerio.einkreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.einkreader.services.DkReaderAgentImpl;
import com.evlerio.reader.DkApp;
import com.evlerio.testing.AppHarness;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import webapi.WebApiServer;

/**
 * The reader process as a user finds it after agreeing on the home screen: started from DkHomeApp in its own process,
 * the storage permission granted, the agreement handed over as home hands it (the agent's setPrivacyAgree), and the
 * app pointed at the web API stand-in.
 */
public final class ReaderRun {
    /** The port of the web API stand-in the last start pointed the app at. */
    public static int port;

    private ReaderRun() {
    }

    public static WebApiServer start() throws Exception {
        WebApiServer server = begin();
        waitReady();
        return server;
    }

    /** As start, but back at once: the app still getting ready, as when the system starts the process for an intent. */
    public static WebApiServer begin() throws Exception {
        AppHarness.setProcessName(AppHarness.READER_PROCESS);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        port = AppHarness.pointAtWebApi();
        new DkReaderAgentImpl(app).setPrivacyAgree(true);
        return WebApiServer.get(port);
    }

    public static void waitReady() throws InterruptedException {
        for (int i = 0; i < 20 && !DkApp.get().isReady(); i++) {
            AppHarness.settle();
        }
        AppHarness.settle();
    }

    /** Settles until the condition holds or about ten seconds pass. */
    public static void settleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            AppHarness.settle();
        }
    }

    /** EInkReaderActivity started as the home process starts it, with the "path" extra. */
    public static EInkReaderActivity openPath(String path) throws Exception {
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, EInkReaderActivity.class.getName()))
                .putExtra("path", path);
        EInkReaderActivity activity = Robolectric.buildActivity(EInkReaderActivity.class, intent).setup().get();
        settleUntil(() -> activity.getContentController() != null || activity.isFinishing());
        AppHarness.settle();
        return activity;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
