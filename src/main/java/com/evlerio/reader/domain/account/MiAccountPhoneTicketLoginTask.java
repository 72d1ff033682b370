/*
 * Runs a phone-ticket login for a MiAccount as a LoginTask. The Factory is created with the phone
 * number, ticket token and PhoneTicketLoginCallback, and build pairs those with an account and
 * listener. start passes all five values to a new MiAccountPhoneTicketLoginJob and calls init on
 * it. No TokenFetcher is passed here, unlike the password and QR-code tasks.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.domain.account.login.MiAccountPhoneTicketLoginJob;

public class MiAccountPhoneTicketLoginTask implements LoginTask<MiAccount> {
    private final MiAccount mAccount;
    private final Account.LoginListener mListener;
    private final String mPhoneNumber;
    private final String mTicketToken;
    private final PhoneTicketLoginCallback mPhoneTicketLoginCallback;

    public MiAccountPhoneTicketLoginTask(MiAccount account,
                                         Account.LoginListener listener,
                                         String phoneNumber,
                                         String ticketToken,
                                         PhoneTicketLoginCallback phoneTicketLoginCallback) {
        mAccount = account;
        mListener = listener;
        mPhoneNumber = phoneNumber;
        mTicketToken = ticketToken;
        mPhoneTicketLoginCallback = phoneTicketLoginCallback;
    }

    @Override
    public void start() {
        // A new job is made on every start and the task keeps no reference to it, so there is no
        // way to cancel it from here.
        new MiAccountPhoneTicketLoginJob(mAccount, mListener, mPhoneNumber, mTicketToken, mPhoneTicketLoginCallback).init();
    }

    public static class Factory implements
            LoginTaskFactory<MiAccountPhoneTicketLoginTask, MiAccount> {
        private final String mPhoneNumber;
        private final String mTicketToken;
        private final PhoneTicketLoginCallback mPhoneTicketLoginCallback;

        /**
         * The phone number, ticket and callback are fixed for the factory, so every task it builds
         * reuses the same credentials, whatever account is passed in.
         */
        public Factory(String phoneNumber, String ticketToken, PhoneTicketLoginCallback phoneTicketLoginCallback) {
            mPhoneNumber = phoneNumber;
            mTicketToken = ticketToken;
            mPhoneTicketLoginCallback = phoneTicketLoginCallback;
        }

        @Override
        public MiAccountPhoneTicketLoginTask build(MiAccount account, Account.LoginListener listener) {
            return new MiAccountPhoneTicketLoginTask(account, listener, mPhoneNumber, mTicketToken, mPhoneTicketLoginCallback);
        }
    }
}
