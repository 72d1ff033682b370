/*
 * Runs one account attempt off the calling thread. open submits a task to the shared thread pool,
 * and that task fetches the account service and hands it to the subclass's onSessionTry. close
 * cancels the task with interruption.
 */
package com.evlerio.home.services;

import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.services.DkClientFactory;
import com.evlerio.reader.services.IDkAccountService;

import java.util.concurrent.Future;

public abstract class AccountAgentSession {
    private class SessionTask implements Runnable {
        @Override
        public void run() {
            final IDkAccountService accountService = DkClientFactory.get().getAccountService();
            onSessionTry(accountService);
        }
    }

    public void open() {
        scheduleSessionTask();
    }

    public void close() {
        if (mRunningTask != null && !mRunningTask.isCancelled()) {
            mRunningTask.cancel(true);
            mRunningTask = null;
        }
    }

    /**
     * Called on the pool thread, not on the thread that called open.
     */
    public abstract void onSessionTry(final IDkAccountService accountService);

    private void scheduleSessionTask() {
        mRunningTask = PooledThread.run(new SessionTask());
    }

    private Future<?> mRunningTask;
}
