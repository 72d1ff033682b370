package com.evlerio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evlerio.einkreader.ReaderRun;
import com.evlerio.einkreader.services.DkReaderAgentImpl;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.testing.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;


/**
 * The reader process's consent switch: off on a first start, turned on and off by what home hands over (the agent's
 * setPrivacyAgree), and kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PrivacyManagerTest {

    private static Application startReaderWithoutConsent() throws Exception {
        AppHarness.setProcessName(AppHarness.READER_PROCESS);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        AppHarness.pointAtWebApi();
        ReaderRun.waitReady();
        return app;
    }

    /** The reader process starts again: its privacy manager reads what the last run stored. */
    private static void restartPrivacyManager() throws Exception {
        ProcessRestart.forgetMemory();
        BasePrivacyManager.mSingleton = null;
        PrivacyManager.startup(DkApp.get());
    }

    @Test
    public void homesAnswerSwitchesTheReadersConsentAndWebAndARestartKeepsIt() throws Exception {
        Application app = startReaderWithoutConsent();
        assertFalse(PrivacyManager.get().isPrivacyAgreed());
        assertFalse(WebSession.isConnectionEnabled());
        assertEquals("visitor", PrivacyManager.get().getDeviceIdParamName());

        DkReaderAgentImpl agent = new DkReaderAgentImpl(app);
        agent.setPrivacyAgree(true);

        assertTrue(PrivacyManager.get().isPrivacyAgreed());
        assertTrue(WebSession.isConnectionEnabled());
        assertEquals("device_id", PrivacyManager.get().getDeviceIdParamName());
        restartPrivacyManager();
        assertTrue(PrivacyManager.get().isPrivacyAgreed());

        agent.setPrivacyAgree(false);

        assertFalse(PrivacyManager.get().isPrivacyAgreed());
        assertFalse(WebSession.isConnectionEnabled());
        restartPrivacyManager();
        assertFalse(PrivacyManager.get().isPrivacyAgreed());
    }
}
