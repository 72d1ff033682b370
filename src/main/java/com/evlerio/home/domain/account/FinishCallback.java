/*
 * Receives a finished future; DkAccountServiceTask posts it to the main thread.
 */
package com.evlerio.home.domain.account;

public interface FinishCallback<V> {

    public void run(AccountServiceFuture<V> future);
}
