package com.evlerio.reader.ui.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.ReaderScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import webapi.Catalog;
import webapi.WebApiServer;

/**
 * R12 rule: what was read on this device before any sign-in (kept on the server under the device's hash) is merged
 * into the account that signs in, once the user agrees to merge it into the data the account already has.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnonymousMergeTest {

    @Test
    public void signingInAsksToMergeTheDevicesReadingAndMergesIt() throws Exception {
        int port = ReaderScreens.startApp();
        WebApiServer server = WebApiServer.get(port);
        EInkReaderActivity activity = ReaderScreens.open("eink/login", null);
        // Read on this device before signing in (kept under its hash), and by the user elsewhere.
        String device = "device:" + AccountManager.get().getImeiMd5();
        server.users.addReading(device, Catalog.B_LAKE, 600, 10);
        server.users.addReading("olga", Catalog.B_CLOCK, 300, 5);

        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__password_input));
        ReaderScreens.type(activity, R.id.account__mi_login_view__name, "olga");
        ReaderScreens.type(activity, R.id.account__mi_login_view__password, "secret");
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__login));
        for (int i = 0; i < 5 && ReaderScreens.shownDialog() == null; i++) {
            ReaderScreens.settle();
        }
        assertTrue(ReaderScreens.joined(activity), ReaderScreens.texts(activity).contains(ReaderScreens.s(R.string.account__merge__merge)));
        assertFalse(activity.isFinishing());

        ReaderScreens.tap(activity, ReaderScreens.s(R.string.account__merge__merge));

        assertTrue(activity.isFinishing());
        assertEquals("olga", AccountManager.get().getAccount(PersonalAccount.class).getLoginName());
        assertEquals(900, server.users.readSeconds("olga", 0));
        assertFalse(server.users.hasData(device));
    }
}
