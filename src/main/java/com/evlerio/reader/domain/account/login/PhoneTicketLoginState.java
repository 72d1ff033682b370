/*
 * Performs the phone-number ticket login through the passport PhoneLoginController and routes its
 * outcome into the login job. On success the account is added or updated in the system account
 * manager, its service token is stored on the job, and the job moves to the dk token query. Each
 * failure callback logs, tells the optional PhoneTicketLoginCallback where one exists, and sends
 * the job to its fail state with the callback's name as the cause.
 */
package com.evlerio.reader.domain.account.login;

import android.util.Log;

import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.PhoneTicketLoginParams;
import com.xiaomi.passport.uicontroller.PhoneLoginController;
import com.xiaomi.passport.uicontroller.SimpleFutureTask;
import com.xiaomi.passport.utils.AuthenticatorUtil;

public class PhoneTicketLoginState implements LoginProcessState {
    private final String mPhoneNumber;
    private final String mTicketToken;
    private final LoginMiAccountJob mJob;
    /**
     * Replaced on every call to next(), so it holds the task of the latest login attempt.
     */
    private SimpleFutureTask<AccountInfo> mFutureTask;
    private String mToken;
    private final PhoneTicketLoginCallback mCallback;

    public PhoneTicketLoginState(LoginMiAccountJob job, String phoneNumber, String ticketToken,
                                 PhoneTicketLoginCallback callback) {
        mJob = job;
        mPhoneNumber = phoneNumber;
        mTicketToken = ticketToken;
        mCallback = callback;
    }

    @Override
    public void next() {
        // The device id from ReaderEnv is sent along with the number, the ticket token and the
        // service id "reader".
        PhoneTicketLoginParams loginParams = new PhoneTicketLoginParams.Builder()
                .phoneTicketToken(mPhoneNumber, mTicketToken)
                .serviceId("reader")
                .deviceId(ReaderEnv.get().getDeviceId())
                .build();

        // The job advances only from inside these callbacks, never from next() itself.
        mFutureTask = new PhoneLoginController().ticketLogin(loginParams, new PhoneLoginController.TicketLoginCallback() {
            @Override
            public void onLoginSuccess(AccountInfo accountInfo) {
                mToken = accountInfo.serviceToken;
                AuthenticatorUtil.addOrUpdateAccountManager(DkApp.get(),
                        accountInfo);

                mJob.setServiceToken(mToken);

                mJob.setState(mJob.getQueryDkTokenState());
            }

            @Override
            public void onNeedNotification(String notificationUrl, String message) {
                Log.v("PhoneTicketLogin", "onNeedNotification");
                if (mCallback != null) {
                    mCallback.onNeedNotification(notificationUrl, message);
                }
                setErrorState("onNeedNotification");
            }

            @Override
            public void onPhoneNumInvalid() {
                Log.v("PhoneTicketLogin", "onPhoneNumInvalid");
                if (mCallback != null) {
                    mCallback.onPhoneNumInvalid();
                }
                setErrorState("onPhoneNumInvalid");
            }

            @Override
            public void onTicketOrTokenInvalid() {
                Log.v("PhoneTicketLogin", "onTicketOrTokenInvalid");
                if (mCallback != null) {
                    mCallback.onTicketOrTokenInvalid();
                }
                setErrorState("onTicketOrTokenInvalid");
            }

            // This failure has no matching method on PhoneTicketLoginCallback, so the caller hears
            // of it only through the fail state; errorCode must be non-null for the log line to
            // work.
            @Override
            public void onLoginFailed(PhoneLoginController.ErrorCode errorCode, String errorMessage, boolean byQRCodeScan) {
                Log.v("PhoneTicketLogin", "onLoginFailed, " + errorCode.name() + " : " + errorMessage);
                setErrorState("onLoginFailed");
            }
        });
    }

    /**
     * The cause is a fixed label naming the callback that fired, not the server's message.
     */
    private void setErrorState(String error){
        LoginFailState state = mJob.getFailState();
        state.setCause(error);
        mJob.setState(state);
    }
}
