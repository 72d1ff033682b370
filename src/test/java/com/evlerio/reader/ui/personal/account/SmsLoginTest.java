package com.evlerio.reader.ui.personal.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.xiaomi.passport.uicontroller.PhoneLoginController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** R12: login by a code texted to the phone (the sign-in stand-in keeps the sent code for the phone's owner). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmsLoginTest {

    @Test
    public void smsLoginSignsInThePhonesUserWithTheTextedCode() throws Exception {
        ReaderScreens.startApp();
        EInkReaderActivity activity = ReaderScreens.open("eink/login", null);
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__phone_login));
        ReaderScreens.type(activity, R.id.account__mi_login_view__phone_num, "13800138000");
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__get_code));
        String code = PhoneLoginController.getLastSentTicket("13800138000");
        assertTrue(ReaderScreens.joined(activity).contains("13800138000"));

        // A wrong code is refused by the passport and signs no one in.
        ReaderScreens.type(activity, R.id.account__mi_login_view__ticket, code.equals("000000") ? "111111" : "000000");
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__login));
        assertFalse(activity.isFinishing());
        assertFalse(AccountManager.get().getAccount(PersonalAccount.class).hasUserAccount());

        ReaderScreens.type(activity, R.id.account__mi_login_view__ticket, code);
        ReaderScreens.tap(activity, ReaderScreens.s(R.string.eink_account__login__login));

        assertTrue(activity.isFinishing());
        PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);
        assertTrue(account.hasUserAccount());
        assertTrue(account.getLoginName(), account.getLoginName().contains("13800138000"));
    }
}
