/*
 * Runs the reader's account logins: WeChat or Mi QR-code login, Mi password login, and the SMS
 * phone-ticket steps. The QR methods return a LoginTask future whose result is filled in by
 * AccountManager listener callbacks rather than by running a callable, and whose completion is
 * posted to the main thread through a FinishCallback. The password and phone-ticket methods hand
 * results straight to caller listeners. In the phone steps, sendPhoneTicket asks for a ticket,
 * queryPhoneUserInfo takes a phone number with a ticket and reports which login or register path
 * applies, and startMiLoginByPhoneTicket logs in with a phone ticket.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.login.QrLoginCallback;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.QueryPhoneInfoParams;
import com.xiaomi.accountsdk.account.data.RegisterUserInfo;
import com.xiaomi.accountsdk.account.data.SendPhoneTicketParams;
import com.xiaomi.passport.uicontroller.PhoneLoginController;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class EinkLoginUtility {
    // A future whose result is set by login callbacks instead of by running a callable
    private static abstract class LoginTask<V> extends FutureTask<V> {
        /**
         * May be null, in which case completion is not reported anywhere beyond the future itself.
         */
        private final FinishCallback<V> mFinishCallback;

        public LoginTask(FinishCallback<V> callback) {
            // start hands out only the Future interface, so run cannot be called through it; the
            // task ends through setResult or setError instead of this callable.
            super(new Callable<V>() {
                @Override
                public V call() throws Exception {
                    throw new IllegalAccessException("this should never be called");
                }
            });
            mFinishCallback = callback;
        }

        /**
         * doWork runs on the calling thread and only registers listeners, so this returns at once
         * with the task still pending.
         */
        Future<V> start() {
            doWork(this);
            return this;
        }

        /**
         * Forwards to the subclass without calling FutureTask.cancel, so this future reaches a
         * final state only when a listener later calls setResult or setError.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return doCancel(mayInterruptIfRunning);
        }

        protected abstract void doWork(LoginTask<V> task);

        protected abstract boolean doCancel(boolean mayInterruptIfRunning);

        /**
         * FutureTask calls this once, after the first set or setException, and the finish callback
         * is posted to the main thread so it can update views.
         */
        @Override
        protected void done() {
            if (mFinishCallback != null) {
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        mFinishCallback.run(LoginTask.this);
                    }
                });
            }
        }

        /**
         * FutureTask keeps only the first outcome, so if a login error arrives after a QR error
         * (or the reverse) the later call is ignored.
         */
        void setResult(V result) {
            set(result);
        }

        void setError(Exception e) {
            setException(e);
        }
    }

    /**
     * The QR bitmap goes to callback on whichever thread the listener fires, while the login
     * outcome goes to the future and then to finishCallback.
     */
    public static Future<Account> startWechatQRLogin(final QrLoginCallback callback,
                                                     FinishCallback<Account> finishCallback) {
        return new LoginTask<Account>(finishCallback) {

            @Override
            protected void doWork(final LoginTask<Account> task) {
                AccountManager.get().loginWxQRCodeAccount(new Account.QRCodeLoginListener() {
                    @Override
                    public void onQueryQRCodeOk(Bitmap bitmap) {
                        callback.onReceiveQRCode(bitmap);
                    }

                    @Override
                    public void onQueryQRCodeError(int error, String message) {
                        // Keeps the server's error code for QR fetch failures, unlike login
                        // failures below, which always use -1.
                        task.setError(new QrAuthException(error, message));
                    }

                    @Override
                    public void onLoginOk(Account account) {
                        task.setResult(account);
                    }

                    @Override
                    public void onLoginError(Account account, String message) {
                        task.setError(new QrAuthException(-1, message));
                    }
                });
            }

            @Override
            protected boolean doCancel(boolean mayInterruptIfRunning) {
                // Reports true in every case, whether or not the pending login actually stopped.
                AccountManager.get().loginWxQRCodeAccountCancel();
                return true;
            }

        }.start();
    }

    /**
     * Same future wiring as the WeChat flow, but the QR code reaches callback through
     * MiQrTokenFetcher rather than through the login listener.
     */
    public static Future<Account> startMiQRLogin(final QrLoginCallback callback,
                                                 FinishCallback<Account> finishCallback) {
        return new LoginTask<Account>(finishCallback) {
            @Override
            protected void doWork(final LoginTask<Account> task) {
                AccountManager.get().loginMiQRCodeAccount(new Account.LoginListener() {
                    @Override
                    public void onLoginOk(Account account) {
                        task.setResult(account);
                    }

                    @Override
                    public void onLoginError(Account account, String message) {
                        task.setError(new QrAuthException(-1, message));
                    }
                }, new MiQrTokenFetcher(callback));
            }

            @Override
            protected boolean doCancel(boolean mayInterruptIfRunning) {
                AccountManager.get().loginMiQRCodeAccountCancel();
                return true;
            }

        }.start();
    }

    /**
     * No future here: the outcome goes straight to listener.
     */
    public static void startMiLoginByPassword(Context context, String id, String password,
                                              final Account.LoginListener listener) {
        AccountManager.get().loginMiAccountByPassword(
                new MiPasswordTokenFetcher(context, id, password), listener);
    }

    public static void sendPhoneTicket(String phoneNumber, String captchaIck, String captchaCode,
                                       final SendPhoneTicketCallback2 callback) {
        PhoneLoginController controller = new PhoneLoginController();
        SendPhoneTicketParams.Builder builder = new SendPhoneTicketParams.Builder();
        // Captcha data is sent only when both parts are non-empty, so a first call can pass empty
        // values and, after onNeedCaptchaCode, retry with the returned ick and the user's typed
        // code.
        if (!TextUtils.isEmpty(captchaIck) && !TextUtils.isEmpty(captchaCode)) {
            builder.captchaCode(captchaIck, captchaCode);
        }
        builder.phone(phoneNumber).serviceId("reader");
        controller.sendPhoneTicket(builder.build(), new PhoneLoginController.SendPhoneTicketCallback() {
            @Override
            public void onSentSuccess(int i) {
                Log.v("EinkLogin", "success");
                callback.onSuccess();
            }

            @Override
            public void onNeedCaptchaCode(final String captchaIck) {
                Log.v("EinkLogin", "onNeedCaptchaCode");
                // getCaptchaImage is run on a pooled thread rather than the calling thread, and
                // callback.onNeedCaptchaCode is then invoked on that pooled thread, not the main
                // thread.
                PooledThread.run(new Runnable() {
                    @Override
                    public void run() {
                        Pair<Bitmap, String> bitmapStringPair = XMPassport.getCaptchaImage(captchaIck);
                        callback.onNeedCaptchaCode(bitmapStringPair.first, bitmapStringPair.second);
                    }
                });
            }

            @Override
            public void onActivatorTokenExpired() {
                Log.v("EinkLogin", "onActivatorTokenExpired");
                callback.onActivatorTokenExpired();
            }

            @Override
            public void onSMSReachLimit() {
                Log.v("EinkLogin", "onSMSReachLimit");
                callback.onSMSReachLimit();
            }

            @Override
            public void onPhoneNumInvalid() {
                Log.v("EinkLogin", "onPhoneNumInvalid");
                // Failure codes separate the causes: -1 for a rejected phone number, -2 for any
                // other send failure (whose error name and message are joined, e.g. "NAME :
                // text").
                callback.onFailure(-1, "invalid phone number");
            }

            @Override
            public void onSentFailed(PhoneLoginController.ErrorCode errorCode, String message) {
                Log.v("EinkLogin", "onSentFailed, " + errorCode.name() + " " + message);
                callback.onFailure(-2, errorCode.name() + " : " + message);
            }
        });
    }

    /**
     * Each of the six outcomes calls exactly one specific callback method and then onComplete, so
     * the caller can end any progress state in one place.
     */
    public static void queryPhoneUserInfo(final String phoneNumber, String ticket, final QueryPhoneUserInfoCallback2 callback) {
        PhoneLoginController controller = new PhoneLoginController();
        QueryPhoneInfoParams.Builder builder = new QueryPhoneInfoParams.Builder();
        builder.phoneTicket(phoneNumber, ticket).deviceId(ReaderEnv.get().getDeviceId());
        controller.queryPhoneUserInfo(builder.build(), new PhoneLoginController.PhoneUserInfoCallback() {
            @Override
            public void onRecycledOrNotRegisteredPhone(RegisterUserInfo registerUserInfo) {
                Log.v("EinkLogin", "onRecycledOrNotRegisteredPhone");
                // Every success branch forwards the original phone number with the ticketToken
                // from the response, so the next step needs no other input.
                callback.onRegister(phoneNumber, registerUserInfo.ticketToken);
                callback.onComplete();
            }

            @Override
            public void onNotRecycledRegisteredPhone(RegisterUserInfo registerUserInfo) {
                Log.v("EinkLogin", "onNotRecycledRegisteredPhone");
                callback.onLoginDirectly(phoneNumber, registerUserInfo.ticketToken);
                callback.onComplete();
            }

            @Override
            public void onProbablyRecycleRegisteredPhone(RegisterUserInfo registerUserInfo) {
                Log.v("EinkLogin", "onProbablyRecycleRegisteredPhone");
                // The response cannot tell whether the number was recycled, so the caller is asked
                // to let the user choose login or registration.
                callback.onChooseLoginOrRegister(phoneNumber, registerUserInfo.ticketToken);
                callback.onComplete();
            }

            @Override
            public void onPhoneNumInvalid() {
                Log.v("EinkLogin", "onPhoneNumInvalid");
                callback.onPhoneNumInvalid();
                callback.onComplete();
            }

            @Override
            public void onTicketOrTokenInvalid() {
                Log.v("EinkLogin", "onTicketOrTokenInvalid");
                callback.onTicketOrTokenInvalid();
                callback.onComplete();
            }

            @Override
            public void onQueryFailed(PhoneLoginController.ErrorCode errorCode, String message) {
                Log.v("EinkLogin", "onQueryFailed, " + errorCode.name() + " " + message);
                callback.onFailure(-1, errorCode.name() + " : " + message);
                callback.onComplete();
            }
        });
    }

    /**
     * callback is used twice: wrapped as the login listener, which maps any error to code -1, and
     * passed as the final argument of loginMiAccountByPhoneTicket.
     */
    public static void startMiLoginByPhoneTicket(String phoneNumber, String phoneTicket, final PhoneTicketLoginCallback2 callback) {
        AccountManager.get().loginMiAccountByPhoneTicket(phoneNumber, phoneTicket, new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                callback.onSuccess(account);
            }

            @Override
            public void onLoginError(Account account, String error) {
                callback.onFailure(-1, error);
            }
        }, callback);
    }
}
