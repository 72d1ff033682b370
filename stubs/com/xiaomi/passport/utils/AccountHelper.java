// Stand-in for the Xiaomi passport SDK's sign-in calls. It signs in the user it is handed and
// issues fresh random tokens; it holds no keys and checks no password against any server.
package com.xiaomi.passport.utils;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PasswordLoginParams;
import com.xiaomi.accountsdk.account.exception.IllegalDeviceException;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.accountmanager.MiAccountManager;

import java.io.IOException;
import java.util.UUID;

public class AccountHelper {

    public static AccountInfo loginByPassword(PasswordLoginParams params)
            throws InvalidUserNameException, InvalidCredentialException, NeedCaptchaException, NeedNotificationException,
            NeedVerificationException, IllegalDeviceException, AccessDeniedException, AuthenticationFailureException,
            InvalidResponseException, IOException {
        if (params == null || TextUtils.isEmpty(params.userId)) {
            throw new InvalidUserNameException("empty user name");
        }
        if (TextUtils.isEmpty(params.password)) {
            throw new InvalidCredentialException("empty password");
        }
        return issue(params.userId.trim(), params.serviceId, MiAccountManager.newPassToken());
    }

    public static AccountInfo getServiceTokenByPassToken(String userId, String passToken, String serviceId)
            throws InvalidCredentialException, AccessDeniedException, AuthenticationFailureException,
            InvalidResponseException, IOException {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(passToken)) {
            throw new InvalidCredentialException("no pass token");
        }
        return issue(userId, serviceId, passToken);
    }

    public static AccountInfo getServiceTokenByPassword(String userId, String password, String captCode, String captIck,
                                                        String deviceId, boolean returnStsUrl)
            throws InvalidUserNameException, InvalidCredentialException, NeedCaptchaException, NeedNotificationException,
            NeedVerificationException, IllegalDeviceException, AccessDeniedException, AuthenticationFailureException,
            InvalidResponseException, IOException {
        PasswordLoginParams params = new PasswordLoginParams.Builder()
                .setUserId(userId).setPassword(password).setCaptCode(captCode).setCaptIck(captIck)
                .setServiceId("passportapi").setDeviceId(deviceId).build();
        return loginByPassword(params);
    }

    public static AccountInfo issue(String userId, String serviceId, String passToken) {
        String sid = TextUtils.isEmpty(serviceId) ? "passportapi" : serviceId;
        return new AccountInfo(userId, sid, MiAccountManager.newServiceToken(userId), passToken,
                UUID.randomUUID().toString().replace("-", ""), UUID.randomUUID().toString().replace("-", ""));
    }
}
