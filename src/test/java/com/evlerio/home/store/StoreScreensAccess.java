package com.evlerio.home.store;

import android.app.Activity;
import android.view.View;

import java.util.List;

import webapi.WebApiServer;

/** The store screens' test steps for the tests of the other store packages. */
public final class StoreScreensAccess {
    private StoreScreensAccess() {
    }

    public static WebApiServer startHome() throws Exception {
        return StoreScreens.startHome();
    }

    public static WebApiServer startHomeAndReader() throws Exception {
        return StoreScreens.startHomeAndReader();
    }

    public static void longPress(Activity activity, String text) throws Exception {
        StoreScreens.longPress(activity, text);
    }

    public static Activity startHomeScreen() throws Exception {
        return StoreScreens.startHomeScreen();
    }

    public static void settle() throws InterruptedException {
        StoreScreens.settle();
    }

    public static void tap(Activity activity, String text) throws Exception {
        StoreScreens.tap(activity, text);
    }

    public static void tapIn(View root, String text) throws Exception {
        StoreScreens.tapIn(root, text);
    }

    public static android.graphics.Rect rect(View view) {
        return StoreScreens.rect(view);
    }

    public static List<String> texts(View view) {
        return StoreScreens.texts(view);
    }

    public static List<String> windowTexts(Activity activity) {
        return StoreScreens.windowTexts(activity);
    }
}
