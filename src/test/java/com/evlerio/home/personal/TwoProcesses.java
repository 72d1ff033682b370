package com.evlerio.home.personal;

import android.content.Context;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.personal.account.EinkLoginUtility;
import com.evlerio.testing.AppHarness;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Home's process with the reader's beside it (the reader's agent service bound, the web API stand-in set in both),
 * and a sign-in on the reader's side as its login screen makes it. Test classes using it name the
 * com.evlerio.testing.ProcessShadows in their @Config.
 */
public final class TwoProcesses {
    private TwoProcesses() {
    }

    /** A string of the app's resources, as the screens show it. */
    public static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Both processes started, the network use confirmed before (no welcome dialog); the web API's port. */
    public static int start() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        return AppHarness.pointAtWebApi();
    }

    /** Signs a user in by password in the reader's process (the sign-in stand-in and the web API). */
    public static Account signIn(String user, String password) throws Exception {
        AtomicReference<Account> signedIn = new AtomicReference<>();
        AtomicReference<String> failed = new AtomicReference<>();
        AppHarness.inReaderProcess(() -> EinkLoginUtility.startMiLoginByPassword(DkApp.get(), user, password,
                new Account.LoginListener() {
                    @Override
                    public void onLoginOk(Account account) {
                        signedIn.set(account);
                    }

                    @Override
                    public void onLoginError(Account account, String error) {
                        failed.set(String.valueOf(error));
                    }
                }));
        for (int i = 0; i < 10 && signedIn.get() == null && failed.get() == null; i++) {
            AppHarness.settle();
        }
        if (signedIn.get() == null) {
            throw new AssertionError("sign-in failed: " + failed.get());
        }
        // Home hears of it (the reader's broadcast) and asks the reader for the account.
        AppHarness.settle();
        return signedIn.get();
    }
}
