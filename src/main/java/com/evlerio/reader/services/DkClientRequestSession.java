/*
 * Runs a remote request off the main thread and reports back on it. open wraps onSessionTry in a
 * FutureTask and hands it to PooledThread. When the task finishes, done calls get to learn how it
 * ended and posts onFail or onSuccess through MainThread. Each open call builds a new task, so
 * opening one session twice runs the request twice.
 */
package com.evlerio.reader.services;

import android.os.RemoteException;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;

public abstract class DkClientRequestSession {
    public void open(){
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                onSessionTry();
                return null;
            }
        }){
            @Override
            protected void done() {
                super.done();
                // 结果在主线程回调；仅捕获到的 Exception 视为失败
                try {
                    get();
                } catch (Exception exception) {
                    // An exception thrown by onSessionTry arrives here wrapped in
                    // ExecutionException, so onFail receives the wrapper with the original as its
                    // cause.
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (exception != null) {
                                onFail(exception);
                            } else {
                                onSuccess();
                            }
                        }
                    });
                    return;
                }catch (Throwable e){
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess();
                        }
                    });
                    throw e;
                }
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess();
                    }
                });
            }
        };
        // open returns at once; the hooks run later.
        PooledThread.run(task);
    }

    /**
     * Runs on the pooled thread. Throwing from it is how a subclass reports failure.
     */
    abstract void onSessionTry() throws ExecutionException, InterruptedException, RemoteException, TimeoutException;

    /**
     * Called on the main thread.
     */
    abstract void onFail(Throwable ex);

    abstract void onSuccess();
}
