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
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.readercore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A job that needs the user's privacy consent (PrivacyManager.checkPrivacyAgreed) after the user declined it asks
 * again in the consent box, with the agreement and the policy linked; it goes on only once the user agrees, and
 * then without asking.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrivacyConsentBoxTest {

    @Test
    public void aJobNeedingConsentAsksForItAndGoesOnOnlyOnceTheUserAgrees() throws Exception {
        Application app = ConsentScreens.startReader(true, false);
        EInkReaderActivity screen = ReaderRun.openPath("eink/reading/settings");
        assertFalse(screen.isFinishing());
        assertFalse(PrivacyManager.get().isPrivacyAgreed());
        List<String> answers = new ArrayList<>();
        PrivacyManager.PrivacyHandler handler = new PrivacyManager.PrivacyHandler() {
            @Override
            public void onOk() {
                answers.add("ok");
            }

            @Override
            public void onNo() {
                answers.add("no");
            }
        };

        PrivacyManager.get().checkPrivacyAgreed(handler, "test");
        ReaderRun.settleUntil(() -> ConsentScreens.shownDialog() != null);
        Dialog box = ConsentScreens.shownDialog();
        assertNotNull(box);
        assertEquals(Arrays.asList("用户协议=" + DkServerUriConfig.get().getServiceAgreementUrl(),
                "隐私政策=" + DkServerUriConfig.get().getPrivacyUrl()),
                ConsentScreens.links(box, app.getString(R.string.welcome__web_access_view__user_privacy_prompt)));
        ConsentScreens.tap(box, app.getString(R.string.welcome__privacy_login__read_only));

        assertEquals(Arrays.asList("no"), answers);
        assertFalse(PrivacyManager.get().isPrivacyAgreed());

        PrivacyManager.get().checkPrivacyAgreed(handler, "test");
        ReaderRun.settleUntil(() -> ConsentScreens.shownDialog() != null);
        ConsentScreens.tap(ConsentScreens.shownDialog(), app.getString(R.string.welcome__privacy_notify__ok));

        assertEquals(Arrays.asList("no", "ok"), answers);
        assertTrue(PrivacyManager.get().isPrivacyAgreed());

        PrivacyManager.get().checkPrivacyAgreed(handler, "test");
        ReaderRun.settleUntil(() -> answers.size() == 3);
        assertNull(ConsentScreens.shownDialog());
        assertEquals(Arrays.asList("no", "ok", "ok"), answers);
    }
}
