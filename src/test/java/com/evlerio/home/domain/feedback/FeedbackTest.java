package com.evlerio.home.domain.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlerio.home.personal.TwoProcesses;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import webapi.WebApiServer;

/** R22: a signed-in user's feedback goes through the web API stand-in, which keeps it; a blank one is not sent. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class FeedbackTest {

    private static String send(String content) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<>();
        UserFeedbackManager.get().createFeedback("1", "102", content, new UserFeedbackManager.FeedbackResultHandler() {
            @Override
            public void onSucceed() {
                outcome.set("ok");
            }

            @Override
            public void onFailed(String message) {
                outcome.set("failed: " + message);
            }
        });
        for (int i = 0; i < 10 && outcome.get() == null; i++) {
            AppHarness.settle();
        }
        return outcome.get();
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        int port = TwoProcesses.start();
        TwoProcesses.signIn("erin", "secret");
        WebApiServer server = WebApiServer.get(port);

        assertTrue(send("   ").startsWith("failed"));
        assertTrue(server.state.feedback("erin").isEmpty());

        assertEquals("ok", send("翻页时偶尔跳过一页"));
        List<Map<String, Object>> kept = server.state.feedback("erin");
        assertEquals(1, kept.size());
        assertEquals("翻页时偶尔跳过一页", kept.get(0).get("content"));
        assertNotNull(kept.get(0).get("contact"));
    }
}
