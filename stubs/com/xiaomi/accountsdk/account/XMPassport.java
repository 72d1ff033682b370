// Stand-in for the Xiaomi account SDK's passport calls: profile, avatar, password, captcha and QR
// sign-in, all answered from the local account store. A QR sign-in completes only when someone
// confirms it through confirmQRLogin (a test's call); otherwise it times out.
package com.xiaomi.accountsdk.account;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.QRLoginUrlInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserProfile;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.UserRestrictedException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.data.XMPassportInfo;
import com.xiaomi.passport.utils.AccountHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class XMPassport {
    private static final long QR_TIMEOUT_SECONDS = 120;
    private static final Map<String, LinkedBlockingQueue<String>> sQrSessions = new ConcurrentHashMap<>();

    private static MiAccountManager store() throws AuthenticationFailureException {
        Context context = XMPassportSettings.getApplicationContext();
        if (context == null) {
            throw new AuthenticationFailureException("passport not initialised");
        }
        return MiAccountManager.get(context);
    }

    private static Account requireAccount(XMPassportInfo info) throws AuthenticationFailureException {
        Account account = store().getXiaomiAccount();
        if (info == null || account == null || !TextUtils.equals(account.name, info.userId)) {
            throw new AuthenticationFailureException("not signed in");
        }
        return account;
    }

    public static XiaomiUserCoreInfo getXiaomiUserCoreInfo(XMPassportInfo info, String serviceId, List<XiaomiUserCoreInfo.Flag> flags)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        Account account = requireAccount(info);
        MiAccountManager store = store();
        String name = store.getUserData(account, "userName");
        return new XiaomiUserCoreInfo(account.name, TextUtils.isEmpty(name) ? account.name : name,
                nonNull(store.getUserData(account, "avatar")), nonNull(store.getUserData(account, "phone")),
                nonNull(store.getUserData(account, "email")));
    }

    public static XiaomiUserProfile getXiaomiUserProfile(XMPassportInfo info)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        Account account = requireAccount(info);
        String name = store().getUserData(account, "userName");
        return new XiaomiUserProfile(account.name, TextUtils.isEmpty(name) ? account.name : name);
    }

    public static void uploadXiaomiUserProfile(XMPassportInfo info, XiaomiUserProfile profile)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException,
            AuthenticationFailureException, InvalidParameterException {
        Account account = requireAccount(info);
        if (profile == null || TextUtils.isEmpty(profile.getUserName())) {
            throw new InvalidParameterException("empty user name");
        }
        store().setUserData(account, "userName", profile.getUserName());
    }

    /**
     * Keeps the picture in the app's files and answers its address.
     */
    public static String uploadXiaomiUserIcon(XMPassportInfo info, Bitmap bitmap)
            throws IOException, AccessDeniedException, InvalidResponseException, CipherException,
            AuthenticationFailureException, InvalidParameterException {
        Account account = requireAccount(info);
        if (bitmap == null) {
            throw new InvalidParameterException("no picture");
        }
        File file = new File(XMPassportSettings.getApplicationContext().getFilesDir(), "passport_avatar_" + account.name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        String url = Uri.fromFile(file).toString();
        store().setUserData(account, "avatar", url);
        return url;
    }

    public static void changePassword(XMPassportInfo info, String oldPassword, String newPassword, String captCode, String captIck)
            throws NeedCaptchaException, UserRestrictedException, InvalidParameterException, InvalidCredentialException,
            IOException, AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        requireAccount(info);
        if (TextUtils.isEmpty(oldPassword)) {
            throw new InvalidCredentialException("empty password");
        }
        if (TextUtils.isEmpty(newPassword)) {
            throw new InvalidParameterException("empty new password");
        }
    }

    /**
     * A blank picture with a fresh ick; the stand-in never asks for a captcha itself.
     */
    public static Pair<Bitmap, String> getCaptchaImage(String captchaUrl) {
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        return new Pair<>(bitmap, UUID.randomUUID().toString());
    }

    public static QRLoginUrlInfo getQRLoginUrl(String serviceId, String callback)
            throws IOException, AccessDeniedException, InvalidResponseException, AuthenticationFailureException {
        String lp = UUID.randomUUID().toString().replace("-", "");
        sQrSessions.put(lp, new LinkedBlockingQueue<String>());
        return new QRLoginUrlInfo("https://account.passport.example/longPolling/login?lp=" + lp, lp, serviceId);
    }

    public static AccountInfo loginByLongPolling(QRLoginUrlInfo info)
            throws NeedNotificationException, AccessDeniedException, IOException, AuthenticationFailureException,
            InvalidResponseException, InvalidCredentialException {
        LinkedBlockingQueue<String> queue = sQrSessions.get(info.lp);
        if (queue == null) {
            throw new InvalidResponseException("unknown QR session");
        }
        try {
            String userId = queue.poll(QR_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (userId == null) {
                throw new SocketTimeoutException("QR code expired");
            }
            return AccountHelper.issue(userId, info.serviceId, MiAccountManager.newPassToken());
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            sQrSessions.remove(info.lp);
        }
    }

    /**
     * Confirms a shown QR code as scanned by the given user (what the phone app would do).
     */
    public static boolean confirmQRLogin(String loginUrlOrLp, String userId) {
        for (Map.Entry<String, LinkedBlockingQueue<String>> e : sQrSessions.entrySet()) {
            if (loginUrlOrLp != null && (loginUrlOrLp.equals(e.getKey()) || loginUrlOrLp.endsWith("lp=" + e.getKey()))) {
                e.getValue().offer(userId);
                return true;
            }
        }
        return false;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
