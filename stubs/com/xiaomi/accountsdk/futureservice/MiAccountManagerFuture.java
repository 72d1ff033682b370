// Stand-in for the Xiaomi account SDK: a future of an account-manager call.
package com.xiaomi.accountsdk.futureservice;

import java.util.concurrent.ExecutionException;

public interface MiAccountManagerFuture<V> {
    V get() throws InterruptedException, ExecutionException;
}
