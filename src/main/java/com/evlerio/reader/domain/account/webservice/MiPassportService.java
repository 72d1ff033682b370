/*
 * Wraps the account SDK's XMPassport calls for profile lookup, avatar upload, nickname change and
 * password change, and puts each outcome into a WebQueryResult. Every method first builds passport
 * info from the application context with the name "passportapi". On success the status code is set
 * to OK. SDK and I/O exceptions reach the caller, except in changePassword, which turns a captcha
 * request and three rejection exceptions into status -1.
 */
package com.evlerio.reader.domain.account.webservice;

import android.accounts.Account;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebService;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.evlerio.readercore.R;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.XiaomiUserCoreInfo;
import com.xiaomi.accountsdk.account.data.XiaomiUserProfile;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.UserRestrictedException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.data.XMPassportInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 小米账号业务 web service.
 */
public class MiPassportService extends WebService {
    public static final int OK = 0;
    public static final int SC_OK = OK;
    public static final int SNS_ACCOUNT_BOUND_TO_OTHER_MI_ACCOUNT = 24005;
    public static final int MI_ACCOUNT_BOUND_TO_OTHER_SNS_ACCOUNT = 24013;

    public MiPassportService(WebSession session) {
        super(session);
    }

    public WebQueryResult<MiAccountDetail> queryAccountProfile(Account account) throws JSONException, IOException,
            AccessDeniedException, InvalidResponseException, CipherException, AuthenticationFailureException {
        WebQueryResult<MiAccountDetail> result = new WebQueryResult<MiAccountDetail>();
        List<XiaomiUserCoreInfo.Flag> flags = new ArrayList<>();
        flags.add(XiaomiUserCoreInfo.Flag.BASE_INFO);
        flags.add(XiaomiUserCoreInfo.Flag.BIND_ADDRESS);
        // The account argument is not sent with this request: the profile comes from passport info
        // built from the app context, and account supplies only the name below. The two flags ask
        // for base info and bound addresses, which provide the fields copied next.
        XiaomiUserCoreInfo xiaomiUserCoreInfo = XMPassport.getXiaomiUserCoreInfo(XMPassportInfo.build(DkApp.get(), "passportapi"), "reader", flags);
        result.mStatusCode = OK;
        result.mStatusMessage = "";
        // This line runs only after the network call has succeeded, so a null account throws
        // NullPointerException here after the request has already been made.
        result.mValue = new MiAccountDetail(account.name);
        result.mValue.mUserInfo = new UserInfo();
        result.mValue.mUserInfo.mUser = new User();
        result.mValue.mUserInfo.mUser.mUserId = xiaomiUserCoreInfo.userId;
        // userName becomes the nickname, avatarAddress becomes the icon URL, and the phone field
        // below takes safePhone.
        result.mValue.mUserInfo.mUser.mNickName = xiaomiUserCoreInfo.userName;
        result.mValue.mUserInfo.mUser.mIconUrl = xiaomiUserCoreInfo.avatarAddress;
        result.mValue.mPhone = xiaomiUserCoreInfo.safePhone;
        result.mValue.mEmail = xiaomiUserCoreInfo.emailAddress;
        return result;
    }

    public WebQueryResult<String> changeAvatar(String src) throws JSONException, IOException, AccessDeniedException,
            InvalidResponseException, CipherException, AuthenticationFailureException, InvalidParameterException {
        WebQueryResult<String> result = new WebQueryResult<String>();
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null
        // is passed to the upload as it is.
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        // The string the SDK returns for the upload becomes the result value.
        result.mValue = XMPassport.uploadXiaomiUserIcon(XMPassportInfo.build(DkApp.get(), "passportapi"), bitmap);
        result.mStatusCode = OK;
        return result;
    }

    public WebQueryResult<Void> changeNickname(String newNickname) throws JSONException, IOException, AccessDeniedException,
            InvalidResponseException, CipherException, AuthenticationFailureException, InvalidParameterException {
        WebQueryResult<Void> result = new WebQueryResult<Void>();

        XMPassportInfo passportInfo = XMPassportInfo.build(DkApp.get(), "passportapi");
        // Read-modify-write: the current profile is fetched first so the upload sends its other
        // fields as they were, with only the user name replaced; the same passport info serves
        // both calls.
        XiaomiUserProfile xiaomiUserProfile = XMPassport.getXiaomiUserProfile(passportInfo);
        xiaomiUserProfile.setUserName(newNickname);
        XMPassport.uploadXiaomiUserProfile(passportInfo, xiaomiUserProfile);

        result.mStatusCode = OK;
        return result;
    }

    public WebQueryResult<Pair<Bitmap, String>> changePassword(String oldPassword, String newPassword,
                                                               String inputCaptcha, String url) throws JSONException,
            IOException, AccessDeniedException, InvalidResponseException, CipherException,
            AuthenticationFailureException {
        WebQueryResult<Pair<Bitmap, String>> result = new WebQueryResult<Pair<Bitmap, String>>();
        try {
            XMPassport.changePassword(
                    XMPassportInfo.build(DkApp.get(), "passportapi"),
                    oldPassword, newPassword, inputCaptcha, url);
            // On success mValue stays null, so OK with a null value means the password was
            // changed.
            result.mStatusCode = OK;
            result.mValue = null;
        } catch (NeedCaptchaException e) {
            // A captcha request gives status -1, a localized prompt as the message, and as the
            // value the Pair that getCaptchaImage returns for the exception's captcha URL; an
            // exception thrown by that fetch leaves this method.
            result.mStatusCode = -1;
            result.mStatusMessage = DkApp.get().getString(R.string.personal__miaccount_change_password_view__enter_captcha);
            result.mValue = XMPassport.getCaptchaImage(e.getCaptchaUrl());
        } catch (UserRestrictedException | InvalidParameterException |
                InvalidCredentialException e) {
            // These three rejections all give status -1 with a null value, and this branch sets no
            // message; any other exception leaves the method.
            result.mStatusCode = -1;
            result.mValue = null;
        }

        return result;
    }
}
