package com.evlerio.reader.ui.welcome;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.testing.AppHarness;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The reader process before the user's answers, and the consent dialogs it shows. */
final class ConsentScreens {
    private ConsentScreens() {
    }

    /**
     * Starts the reader process with what earlier runs stored: whether web access was allowed, and the privacy answer
     * (none when not agreed and web access not allowed: a first start; else declined).
     */
    static Application startReader(boolean webAccessAllowed, boolean privacyAgreed) throws Exception {
        AppHarness.setProcessName(AppHarness.READER_PROCESS);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        if (webAccessAllowed) {
            app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
            app.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("agree_privacy", privacyAgreed).commit();
        }
        AppHarness.pointAtWebApi();
        ReaderRun.waitReady();
        return app;
    }

    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void tap(Dialog dialog, String text) throws InterruptedException {
        View view = ReaderRun.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\" in " + ReaderRun.texts(dialog.getWindow().getDecorView(),
                new ArrayList<>()), view);
        view.performClick();
        AppHarness.settle();
    }

    /** "linked words=url" for each link of the dialog's text that reads so. */
    static List<String> links(Dialog dialog, String text) {
        View view = ReaderRun.findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("nothing shows \"" + text + "\" in " + ReaderRun.texts(dialog.getWindow().getDecorView(),
                new ArrayList<>()), view);
        Spanned spanned = (Spanned) ((TextView) view).getText();
        List<String> out = new ArrayList<>();
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            out.add(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)) + "=" + span.getURL());
        }
        return out;
    }
}
