package com.evlerio.reader.ui.personal.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evlerio.einkreader.EInkReaderActivity;
import com.evlerio.einkreader.R;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.MiGuestAccount;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.ui.personal.ReaderScreens;
import com.xiaomi.accountsdk.account.XMPassport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URL;

import webapi.Views;

/** R12: the login screen opens on a QR code; the phone app that scans it signs its user in (sign-in and WeChat stand-ins). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QrLoginTest {

    @Test
    public void qrLoginSignsInTheUserWhoScansTheCode() throws Exception {
        ReaderScreens.startApp();
        EInkReaderActivity activity = ReaderScreens.open("eink/login", null);
        String loginUrl = ReaderScreens.readQrCode(activity, R.id.account__login_view__qr_code);

        // The signed-in phone app scans the code and confirms it for its user.
        assertTrue(XMPassport.confirmQRLogin(loginUrl, "carol"));
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            ReaderScreens.settle();
        }

        assertTrue(activity.isFinishing());
        assertEquals("carol", AccountManager.get().getAccount(PersonalAccount.class).getLoginName());
    }

    @Test
    public void wechatQrLoginSignsInTheWeChatUserWhoConfirmsTheCode() throws Exception {
        ReaderScreens.startApp();
        EInkReaderActivity activity = ReaderScreens.open("eink/login", new Intent().putExtra("channel", "wechat_channel"));
        String qrAddress = ReaderScreens.readQrCode(activity, R.id.account__login_view__qr_code);

        // WeChat on the phone scans the code and its user confirms (the WeChat SDK stand-in's phone side).
        new URL(qrAddress + "&account=dave_li").openStream().close();
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            ReaderScreens.settle();
        }

        assertTrue(activity.isFinishing());
        // The guest sign-in with the code gives dave_li's WeChat user id (a "_" in the name is kept).
        assertEquals("wx" + Views.md5("dave_li".getBytes()).substring(0, 12),
                AccountManager.get().getAccount(MiGuestAccount.class).getLoginName());
    }
}
