package com.evlerio.reader.ui.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.WebApiServer;

/** R12: the reader's login screen (eink/login) signs a user in through the sign-in stand-in and the web API. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginTest {

    @Test
    public void passwordLoginSignsInAndTellsHome() throws Exception {
        ReaderScreens.startApp();
        EInkReaderActivity activity = ReaderScreens.login("alice", "secret");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);
        assertTrue(account.hasUserAccount());
        assertEquals("alice", account.getLoginName());
        boolean told = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "com.evlerio.reader.ACCOUNT_STATE_CHANGED".equals(intent.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void loginFailsWhenTheWebApiCannotBeReachedAndEmptyFieldsSendNothing() throws Exception {
        int port = ReaderScreens.startApp();
        EInkReaderActivity empty = ReaderScreens.login("alice", "");
        assertFalse(empty.isFinishing());
        assertFalse(AccountManager.get().getAccount(PersonalAccount.class).hasUserAccount());

        WebApiServer.stop(port);
        EInkReaderActivity activity = ReaderScreens.login("alice", "secret");

        assertFalse(activity.isFinishing());
        assertFalse(AccountManager.get().getAccount(PersonalAccount.class).hasUserAccount());
        assertTrue(ReaderScreens.joined(activity).contains(ReaderScreens.s(com.evlerio.einkreader.R.string.eink_account__login__login)));
    }
}
