/*
 * Waits on a TokenFetcher and feeds its result back into the owning login job. A fetched token is
 * stored on the job and leads to the dk token query, while an error message becomes the cause set
 * on the job's fail state.
 */
package com.evlerio.reader.domain.account.login;

public class MiAccountQRCodeLoginState implements LoginProcessState {
    private final LoginMiAccountJob mLoginJob;
    private final TokenFetcher mFetcher;

    public MiAccountQRCodeLoginState(LoginMiAccountJob loginJob, TokenFetcher fetcher) {
        mLoginJob = loginJob;
        mFetcher = fetcher;
    }

    @Override
    public void next() {
        mFetcher.fetch(new TokenFetcher.Callback() {
            @Override
            public void onTokenFetched(String token) {
                mLoginJob.setServiceToken(token);
                mLoginJob.setState(mLoginJob.getQueryDkTokenState());
            }

            @Override
            public void onError(String errorMessage) {
                LoginFailState state = mLoginJob.getFailState();
                state.setCause(errorMessage);
                mLoginJob.setState(state);
            }
        });
    }

    /**
     * Stops the fetch, then moves the job to its fail state without setting a cause.
     */
    public void cancel() {
        mFetcher.cancel();
        mLoginJob.setState(mLoginJob.getFailState());
    }
}
