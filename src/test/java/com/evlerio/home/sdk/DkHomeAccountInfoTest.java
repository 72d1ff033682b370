package com.evlerio.home.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evlerio.home.services.DkHomeAgentService;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.personal.account.EinkLoginUtility;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/** H14: the IDkHome service tells another app who reads here: nobody (null) before a sign-in, then the user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class DkHomeAccountInfoTest {

    /** Runs a binder call on another thread, as binder threads do, while the main looper runs. */
    private static <T> T call(Callable<T> work) throws Exception {
        ExecutorService binder = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = binder.submit(work);
            for (int i = 0; i < 20 && !result.isDone(); i++) {
                AppHarness.settle();
            }
            return result.get(1, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            binder.shutdownNow();
        }
    }

    @Test
    public void accountInfoIsNullUntilSomeoneSignsInThenTheirs() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        AppHarness.pointAtWebApi();
        Intent intent = new Intent().setComponent(new ComponentName(AppHarness.PACKAGE, DkHomeAgentService.class.getName()));
        final IDkHome home = IDkHome.Stub.asInterface(
                Robolectric.buildService(DkHomeAgentService.class, intent).create().get().onBind(intent));

        assertNull(call(home::getAccountInfo));

        AtomicReference<Account> signedIn = new AtomicReference<>();
        AppHarness.inReaderProcess(() -> EinkLoginUtility.startMiLoginByPassword(DkApp.get(), "frank", "secret",
                new Account.LoginListener() {
                    @Override
                    public void onLoginOk(Account account) {
                        signedIn.set(account);
                    }

                    @Override
                    public void onLoginError(Account account, String error) {
                        throw new AssertionError(error);
                    }
                }));
        for (int i = 0; i < 10 && signedIn.get() == null; i++) {
            AppHarness.settle();
        }

        DkHomeAccountInfo info = call(home::getAccountInfo);
        assertTrue(info.mUserId + " " + info.mNickName, (info.mUserId + info.mNickName).contains("frank"));
    }
}
