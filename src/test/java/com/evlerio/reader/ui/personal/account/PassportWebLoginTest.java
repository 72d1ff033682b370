package com.evlerio.reader.ui.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * R12: the passport web page (eink/passport) that an account asked to verify itself is sent to: it loads the page it
 * is given, and the page's final redirect with the user and pass token ends it with them.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PassportWebLoginTest {

    private static WebView webView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = webView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void passportPageEndsWithTheUserAndPassTokenItRedirectsWith() throws Exception {
        int port = ReaderScreens.startApp();
        String page = "http://127.0.0.1:" + port + "/pass/notification?id=risk-1";
        EInkReaderActivity activity = ReaderScreens.open("eink/passport", new Intent().putExtra("url", page));
        WebView web = webView(activity.findViewById(R.id.general__web_view));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // The user passes the page's check; it redirects to its end address.
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://account.passport.example/pass/end?userId=paul&passToken=pt-1");
        ReaderScreens.settle();

        assertTrue(handled);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("paul", shadowOf(activity).getResultIntent().getStringExtra("userId"));
        assertEquals("pt-1", shadowOf(activity).getResultIntent().getStringExtra("passToken"));
    }
}
