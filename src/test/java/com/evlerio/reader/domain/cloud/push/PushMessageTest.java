package com.evlerio.reader.domain.cloud.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evlerio.testing.AppHarness;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.atomic.AtomicInteger;

/** R22: a message the push stand-in delivers reaches the app's push receiver and the cloud push listeners, once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessageTest {

    @Test
    public void pushedMessageReachesListenersOnce() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        AppHarness.settle();
        AtomicInteger changes = new AtomicInteger();
        DkPushManager.get().addMessageListener(changes::incrementAndGet);
        int unread = DkPushManager.get().getUnreadMessageCount();

        MiPushMessage message = new MiPushMessage();
        message.setMessageId("push-" + System.nanoTime());
        message.setTitle("New chapter");
        message.setContent("{\"title\":\"New chapter\",\"content\":\"Chapter 12 is out\"}");
        MiPushClient.deliver(app, message);
        AppHarness.settle();
        assertEquals(unread + 1, DkPushManager.get().getUnreadMessageCount());
        assertEquals(1, changes.get());

        MiPushClient.deliver(app, message);
        AppHarness.settle();
        assertEquals(unread + 1, DkPushManager.get().getUnreadMessageCount());

        DkPushManager.get().markMessageRead();
        assertEquals(0, DkPushManager.get().getUnreadMessageCount());
    }
}
