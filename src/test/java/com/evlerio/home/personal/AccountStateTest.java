package com.evlerio.home.personal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlerio.home.DkHomeActivity;
import com.evlerio.home.HomeScreens;
import com.evlerio.home.R;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.account.EinkLoginUtility;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ProcessShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** R12/H12: a sign-in in the reader's process reaches home's account header; logging out there signs the reader out. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {ProcessShadows.HomeAccountManager.class, ProcessShadows.ReaderAccountManager.class,
        ProcessShadows.HomePrivacyManager.class, ProcessShadows.ReaderPrivacyManager.class})
public class AccountStateTest {

    private static List<String> header(DkHomeActivity activity) {
        return HomeScreens.texts(HomeScreens.content(activity));
    }

    @Test
    public void readerSignInShowsInHomesHeaderAndLogoutFromHomeSignsTheReaderOut() throws Exception {
        AppHarness.setProcessName(AppHarness.PACKAGE);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("web_access_confirmed", true).commit();
        AppHarness.startReaderProcessBesideHome();
        AppHarness.registerReaderAgentService();
        AppHarness.pointAtWebApi();
        DkHomeActivity activity = HomeScreens.launch(null);
        HomeScreens.tap(activity, "个人");
        String login = TwoProcesses.s(R.string.home_account__shared__login);
        assertTrue(header(activity).toString(), header(activity).contains(login));

        // The user signs in on the reader's login screen, in the reader's process.
        AtomicReference<Account> signedIn = new AtomicReference<>();
        AppHarness.inReaderProcess(() -> {
            EinkLoginUtility.startMiLoginByPassword(DkApp.get(), "dave", "secret", new Account.LoginListener() {
                @Override
                public void onLoginOk(Account account) {
                    signedIn.set(account);
                }

                @Override
                public void onLoginError(Account account, String error) {
                    throw new AssertionError(error);
                }
            });
        });
        for (int i = 0; i < 10 && signedIn.get() == null; i++) {
            AppHarness.settle();
        }
        for (int i = 0; i < 5 && !header(activity).contains("dave"); i++) {
            AppHarness.settle();
        }
        assertTrue(header(activity).toString(), header(activity).contains("dave"));

        activity.findViewById(R.id.personal__info__personal_photo).performClick();
        AppHarness.settle();
        HomeScreens.tap(activity, TwoProcesses.s(R.string.general__shared__confirm));
        for (int i = 0; i < 5 && !header(activity).contains(login); i++) {
            AppHarness.settle();
        }

        assertTrue(header(activity).toString(), header(activity).contains(login));
        assertFalse(header(activity).contains("dave"));
        AppHarness.inReaderProcess(() -> assertFalse(
                AccountManager.get().getAccount(PersonalAccount.class).hasUserAccount()));
    }
}
