/*
 * Future-style handle for an account-service request: it can be cancelled and checked for
 * completion. Blocking getResult, with or without a timeout, reports cancellation, I/O failure or
 * a service error as checked exceptions.
 */
package com.evlerio.home.domain.account;

import android.accounts.OperationCanceledException;

import com.evlerio.home.domain.account.exception.DkAccountServiceException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface AccountServiceFuture<V> {

    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    boolean isDone();

    V getResult() throws OperationCanceledException, IOException, DkAccountServiceException;

    V getResult(long timeout, TimeUnit unit) throws OperationCanceledException, IOException, DkAccountServiceException;
}
