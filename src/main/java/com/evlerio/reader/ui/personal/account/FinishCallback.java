/*
 * Declares a callback that receives a Future when work finishes.
 */
package com.evlerio.reader.ui.personal.account;

import java.util.concurrent.Future;

public interface FinishCallback<V> {
    void run(Future<V> f);
}
