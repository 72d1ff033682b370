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

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    static List<String> windowTexts(Activity activity) {
        List<String> out = texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.addAll(texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
