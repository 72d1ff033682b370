// Stand-in for the Xiaomi passport SDK's phone sign-in: it "sends" an SMS ticket (kept for a test
// to read, as no SMS leaves this host), answers phone-user queries made with that code and signs in
// the phone's user with the code or the token the query handed out. Callbacks arrive on the main thread.
package com.xiaomi.passport.uicontroller;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.passport.accountmanager.MiAccountManager;
import com.xiaomi.passport.utils.AccountHelper;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class PhoneLoginController {
    public enum ErrorCode {
        ERROR_UNKNOWN,
        ERROR_NETWORK,
        ERROR_SERVER,
        ERROR_ACCESS_DENIED,
        ERROR_AUTH_FAIL,
        ERROR_INVALID_PARAM
    }

    public interface SendPhoneTicketCallback {
        void onSentSuccess(int retryAfterSeconds);

        void onNeedCaptchaCode(String captchaUrl);

        void onActivatorTokenExpired();

        void onSMSReachLimit();

        void onPhoneNumInvalid();

        void onSentFailed(ErrorCode errorCode, String message);
    }

    public interface PhoneUserInfoCallback {
        void onRecycledOrNotRegisteredPhone(RegisterUserInfo registerUserInfo);

        void onNotRecycledRegisteredPhone(RegisterUserInfo registerUserInfo);

        void onProbablyRecycleRegisteredPhone(RegisterUserInfo registerUserInfo);

        void onPhoneNumInvalid();

        void onTicketOrTokenInvalid();

        void onQueryFailed(ErrorCode errorCode, String message);
    }

    public interface TicketLoginCallback {
        void onLoginSuccess(AccountInfo accountInfo);

        void onNeedNotification(String notificationUrl, String message);

        void onPhoneNumInvalid();

        void onTicketOrTokenInvalid();

        void onLoginFailed(ErrorCode errorCode, String errorMessage, boolean byQRCodeScan);
    }

    private static final Map<String, String> sSentTickets = new ConcurrentHashMap<>();
    private static final Map<String, String> sTicketTokens = new ConcurrentHashMap<>();
    private static final SecureRandom sRandom = new SecureRandom();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The last ticket "sent" to the phone, as the phone's owner would read it in the SMS.
     */
    public static String getLastSentTicket(String phone) {
        return sSentTickets.get(phone);
    }

    private static boolean isValidPhone(String phone) {
        return !TextUtils.isEmpty(phone) && phone.matches("\\+?[0-9]{5,15}");
    }

    private static String userIdOfPhone(String phone) {
        return "phone_" + phone.replace("+", "");
    }

    public SimpleFutureTask<Integer> sendPhoneTicket(final SendPhoneTicketParams params, final SendPhoneTicketCallback callback) {
        SimpleFutureTask<Integer> task = new SimpleFutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                if (!isValidPhone(params.phone)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPhoneNumInvalid();
                        }
                    });
                    return -1;
                }
                String ticket = String.format("%06d", sRandom.nextInt(1000000));
                sSentTickets.put(params.phone, ticket);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSentSuccess(60);
                    }
                });
                return 0;
            }
        });
        new Thread(task, "PhoneLoginController.send").start();
        return task;
    }

    public SimpleFutureTask<Integer> queryPhoneUserInfo(final QueryPhoneInfoParams params, final PhoneUserInfoCallback callback) {
        SimpleFutureTask<Integer> task = new SimpleFutureTask<>(new Callable<Integer>() {
            @Override
            public Integer call() {
                if (!isValidPhone(params.phone)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPhoneNumInvalid();
                        }
                    });
                    return -1;
                }
                if (TextUtils.isEmpty(params.ticket) || !params.ticket.equals(sSentTickets.get(params.phone))) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTicketOrTokenInvalid();
                        }
                    });
                    return -1;
                }
                final String ticketToken = UUID.randomUUID().toString().replace("-", "");
                sTicketTokens.put(ticketToken, params.phone);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onNotRecycledRegisteredPhone(new RegisterUserInfo(params.phone, ticketToken));
                    }
                });
                return 0;
            }
        });
        new Thread(task, "PhoneLoginController.query").start();
        return task;
    }

    public SimpleFutureTask<AccountInfo> ticketLogin(final PhoneTicketLoginParams params, final TicketLoginCallback callback) {
        SimpleFutureTask<AccountInfo> task = new SimpleFutureTask<>(new Callable<AccountInfo>() {
            @Override
            public AccountInfo call() {
                if (!isValidPhone(params.phone)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPhoneNumInvalid();
                        }
                    });
                    return null;
                }
                // The ticket is the code texted to this phone, or the token its check handed out.
                if (TextUtils.isEmpty(params.ticket) || !(params.phone.equals(sTicketTokens.get(params.ticket))
                        || params.ticket.equals(sSentTickets.get(params.phone)))) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTicketOrTokenInvalid();
                        }
                    });
                    return null;
                }
                final AccountInfo info = AccountHelper.issue(userIdOfPhone(params.phone), params.serviceId,
                        MiAccountManager.newPassToken());
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoginSuccess(info);
                    }
                });
                return info;
            }
        });
        new Thread(task, "PhoneLoginController.login").start();
        return task;
    }

    private void post(Runnable r) {
        mMainHandler.post(r);
    }
}
