package com.evlerio.reader.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.ReaderRun;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;

/**
 * A reader screen opened before the user allowed web access asks for it first (with the agreement and the policy
 * linked): "暂不" closes the screen, "允许" turns the web and the privacy consent on and opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebAccessDialogTest {

    @Test
    public void aReaderScreenOpensOnlyOnceTheUserAllowsWebAccess() throws Exception {
        Application app = ConsentScreens.startReader(false, false);
        String prompt = app.getString(R.string.welcome__web_access_view__cta_prompt);

        EInkReaderActivity refused = ReaderRun.openPath("eink/reading/settings");
        Dialog ask = ConsentScreens.shownDialog();
        assertNotNull(ask);
        assertEquals(Arrays.asList("《用户协议》=" + DkServerUriConfig.get().getServiceAgreementUrl(),
                "《隐私政策》=" + DkServerUriConfig.get().getPrivacyUrl()), ConsentScreens.links(ask, prompt));
        ConsentScreens.tap(ask, app.getString(R.string.welcome__web_access_view__cancel));

        assertTrue(refused.isFinishing());
        assertFalse(WebSession.isConnectionEnabled());
        assertFalse(PrivacyManager.get().isPrivacyAgreed());

        EInkReaderActivity allowed = ReaderRun.openPath("eink/reading/settings");
        ConsentScreens.tap(ConsentScreens.shownDialog(), app.getString(R.string.welcome__web_access_view__ok));
        ReaderRun.settleUntil(() -> allowed.getContentController() != null);

        assertNull(ConsentScreens.shownDialog());
        assertTrue(WebSession.isConnectionEnabled());
        assertTrue(DkApp.get().isWebAccessConfirmed());
        assertTrue(PrivacyManager.get().isPrivacyAgreed());
        assertFalse(allowed.isFinishing());
        assertTrue(ReaderRun.texts(allowed).contains(allowed.getString(
                com.evlerio.einkreader.R.string.reading__reading_prefs_view__title)));
    }
}
