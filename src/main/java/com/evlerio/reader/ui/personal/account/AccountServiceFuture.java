/*
 * Future-style contract for an account request: getResult blocks for the value, optionally with a
 * timeout, and can fail with cancellation, I/O or QR authorization errors.
 */
package com.evlerio.reader.ui.personal.account;

import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface AccountServiceFuture<V> {

    boolean cancel(boolean mayInterruptIfRunning);

    V getResult() throws OperationCanceledException, IOException, QrAuthException;

    V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, QrAuthException;

    boolean isCancelled();

    boolean isDone();
}
