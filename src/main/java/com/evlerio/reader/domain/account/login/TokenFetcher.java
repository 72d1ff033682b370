/*
 * Supplies a service token asynchronously: fetch reports a token or an error message through
 * Callback, and cancel stops a fetch in progress.
 */
package com.evlerio.reader.domain.account.login;

public interface TokenFetcher {
    void fetch(Callback callback);

    void cancel();

    interface Callback {
        void onTokenFetched(String token);

        void onError(String errorMessage);
    }
}
