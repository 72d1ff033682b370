/*
 * Lazily created singleton that runs each account operation against IDkAccountService inside an
 * AccountAgentSession, doing its work in onSessionTry. Query methods turn the returned Bundle into
 * LoginAccountInfo or LoginCookie and deliver it through MainThread.run. Logout and relogin
 * instead hand the service adapters built with the main-thread handler. A RemoteException is
 * reported to the listener directly, not through MainThread.run. The inner DkAccountServiceTask
 * wraps a service call as a FutureTask that completes from ResultResponse callbacks.
 */
package com.evlerio.home.domain.account;

import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.home.domain.account.exception.DkAccountServiceException;
import com.evlerio.home.services.AccountAgentSession;
import com.evlerio.login.ReloginListener;
import com.evlerio.login.ReloginListenerAdapter;
import com.evlerio.login.ResultResponse;
import com.evlerio.login.ResultResponseAdapter;
import com.evlerio.reader.services.IDkAccountService;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.LoginCookie;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class DkAccountManager {
    /**
     * The handler given to ResultResponseAdapter and ReloginListenerAdapter for the logout and
     * relogin replies.
     */
    private final Handler mMainThreadHandler = MainThread.mHandler;
    /**
     * Cleared to null by DkAccountServiceTask.done once a task finishes.
     */
    DkAccountServiceTask mRunningTask;// 标记当前请求的进行中任务;


    /**
     * Private, so the only instance is the one get returns.
     */
    private DkAccountManager() {

    }

    public void logoutCurrentAccount(final ResultResponse response) {
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService accountService) {
                try {
                    accountService.logoutCurrentAccount(new ResultResponseAdapter(mMainThreadHandler)
                            .setObserver(response));
                } catch (RemoteException e) {
                    // A RemoteException becomes onFailure with code -1, called at once rather than
                    // through the adapter.
                    response.onFailure(-1, e.getMessage());
                }

            }

        }.open();
    }

    public void queryAccountInfoAsAccountUuid(final String accountUuid, final boolean cacheOnly,
                                              final QueryAccountListener listener) {
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService accountService) {
                try {
                    // The Bundle is captured in a final local so the main-thread Runnable can read
                    // it after the service call returns.
                    final Bundle bundle = accountService.queryAccountInfoAsUuid(accountUuid, cacheOnly);
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (bundle != null) {
                                LoginAccountInfo loginAccountInfo = new LoginAccountInfo(bundle);
                                listener.onQueryAccountOk(loginAccountInfo);
                            } else {
                                // A null Bundle is reported as an error with an empty message.
                                listener.onQueryAccountError("");
                            }

                        }
                    });

                } catch (RemoteException e) {
                    // Unlike the success path, this error is not posted through MainThread.run.
                    listener.onQueryAccountError(e.getMessage());
                }

            }

        }.open();
    }

    /**
     * 设置云同步
     */
    public void setSyncable(final boolean enable) {
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService mAccountService) {
                try {
                    mAccountService.setSyncReadingProgress(enable);
                } catch (RemoteException e) {
                    // Failures are only printed, and the caller is never told that the setting did
                    // not change.
                    e.printStackTrace();
                }
            }
        }.open();
    }

    /**
     * 云端同步进度状态
     */
    public boolean syncProgressState() {
        final Coming<Boolean> result = new Coming<>();
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService mAccountService) {
                try {
                    // Every path gives result a value: the service's answer, false on
                    // RemoteException, or false just before any other Throwable is rethrown.
                    result.receive(mAccountService.getEnableSyncReadingProgress());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    result.receive(false);
                } catch (Throwable e) {
                    result.receive(false);
                    throw e;
                }
            }
        }.open();
        // Returns the value that onSessionTry gave to result.
        return result.get();
    }

    public void queryLoginCookie(final QueryLoginCookieListener cookieListener) {
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService accountService) {
                try {
                    final Bundle bundle = accountService.queryLoginCookie();
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            // A null Bundle is reported as an error with an empty message, the
                            // same as in the account query.
                            if (bundle != null) {
                                LoginCookie info = new LoginCookie(bundle);
                                cookieListener.onQueryLoginCookieOk(info);
                            } else {
                                cookieListener.onQueryLoginCookieError("");
                            }

                        }
                    });

                } catch (RemoteException e) {
                    cookieListener.onQueryLoginCookieError(e.getMessage());
                }

            }

        }.open();
    }

    public void reloginAccount(final String accountUuid, final ReloginListener listener) {
        new AccountAgentSession() {
            @Override
            public void onSessionTry(IDkAccountService accountService) {
                try {
                    // The relogin outcome arrives through a ReloginListenerAdapter built with the
                    // main-thread handler. A RemoteException becomes onLoginError with code -1.
                    accountService.reloginAccount(accountUuid, new ReloginListenerAdapter(mMainThreadHandler, listener));
                } catch (RemoteException e) {
                    listener.onLoginError(-1, e.getMessage());
                }
            }
        }.open();
    }




    public static DkAccountManager get() {
        // The holder class is initialised by the JVM on the first get call, which creates the
        // instance lazily and thread-safely.
        return InstanceHolder.sInstance;
    }

    private static final class InstanceHolder {
        private static final DkAccountManager sInstance = new DkAccountManager();
    }

    /**
     * The task's result never comes from its Callable. onSuccess completes it with set, onFailure
     * and a RemoteException in start complete it with setException, and the task observes its own
     * ResultResponseAdapter. Subclasses supply doWork, doCancel and convertToException. start
     * fills in mService and mSessionId.
     */
    private abstract class DkAccountServiceTask extends FutureTask<Bundle> implements AccountServiceFuture<Bundle>, ResultResponse {

        final ResultResponseAdapter mResponse;
        final FinishCallback<Bundle> mCallback;
        final Context mContext;
        int mSessionId;
        IDkAccountService mService;

        public DkAccountServiceTask(Context context, ResultResponseAdapter response, FinishCallback<Bundle> callback) {
            super(new Callable<Bundle>() {
                @Override
                public Bundle call() throws Exception {
                    // A guard: if run ever invokes this Callable, the future completes with
                    // IllegalAccessException.
                    throw new IllegalAccessException("this should never be called");
                }
            });
            mContext = context;
            mResponse = response;
            // Makes this task the adapter's observer, so replies from the service complete this
            // future.
            mResponse.setObserver(this);
            mCallback = callback;
        }

        /**
         * 子类需要实现，做自己独特的工作
         *
         * @return mSessionId
         * @throws android.os.RemoteException
         */
        abstract int doWork() throws RemoteException;

        /**
         * 如果能取消，就执行取消任务
         *
         * @throws android.os.RemoteException
         */
        abstract boolean doCancel(int sessionId, boolean interruptIfRunning) throws RemoteException;

        abstract DkAccountServiceException convertToException(int errorCode, String errorMsg);

        /**
         * Skips the work if the task was cancelled before the session ran. It stores the service
         * so cancel can reach it, and keeps the session id doWork returns for doCancel. It returns
         * this so the caller can wait through getResult.
         */
        public final AccountServiceFuture<Bundle> start() {
            new AccountAgentSession() {
                @Override
                public void onSessionTry(IDkAccountService accountService) {
                    if (isCancelled()) {
                        return;
                    }
                    mService = accountService;
                    try {
                        mSessionId = doWork();
                    } catch (RemoteException e) {
                        setException(e);
                    }
                }
            }.open();
            return this;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The future is marked cancelled first. If no service has been stored yet, doWork
            // never ran, so there is nothing remote to cancel and true is returned.
            super.cancel(mayInterruptIfRunning);
            if (mService == null) {
                return true;
            } else {
                try {
                    return doCancel(mSessionId, mayInterruptIfRunning);
                } catch (RemoteException e) {
                    setException(e);
                    return false;
                }
            }
        }

        private Bundle internalGetResult(Long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException,
                DkAccountServiceException {
            // Only a call that would block is checked, so a finished task can be read on the main
            // thread.
            if (!isDone()) {
                ensureNotOnMainThread();
            }
            final Exception exceptionToThrow;
            try {
                // A null timeout waits with no limit.
                if (timeout == null) {
                    return get();
                } else {
                    return get(timeout, unit);
                }
            } catch (InterruptedException e) {
                // Interruption and timeout fall through the finally block to the
                // OperationCanceledException at the end.
                exceptionToThrow = e;
            } catch (TimeoutException e) {
                exceptionToThrow = e;
            } catch (CancellationException e) {
                throw new OperationCanceledException("cancel by user");
            } catch (ExecutionException e) {
                // The cause is unwrapped. IOException and DkAccountServiceException are rethrown
                // as declared, RemoteException and unknown checked causes are wrapped in
                // IllegalStateException, and unchecked ones are rethrown unchanged.
                final Throwable cause = e.getCause();
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof DkAccountServiceException) {
                    throw (DkAccountServiceException) cause;
                } else if (cause instanceof RemoteException) {
                    throw new IllegalStateException(cause);
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else {
                    throw new IllegalStateException(cause);
                }
            } finally {
                // Runs on every exit, including success. Because the override calls doCancel
                // whenever mService is set, the service is asked to cancel even after a result
                // arrived.
                cancel(true);
            }
            throw new OperationCanceledException();
        }

        private void ensureNotOnMainThread() {
            final Looper looper = Looper.myLooper();
            // Waiting on the main looper would block the thread that completion callbacks such as
            // FinishCallback are posted to, hence the deadlock message.
            if (looper != null && looper == mContext.getMainLooper()) {
                throw new IllegalStateException("calling this from your main" + " thread can lead to deadlock");
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException,
                IOException, DkAccountServiceException {
            return internalGetResult(null, null);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException,
                DkAccountServiceException {
            return internalGetResult(timeout, unit);
        }

        @Override
        protected void done() {
            // Clears the running-task marker. The callback is posted to the main thread, and since
            // the task is already done it can call getResult there without tripping
            // ensureNotOnMainThread.
            mRunningTask = null;
            if (mCallback != null) {
                postToHandler(mCallback, this);
            }
        }


        private void postToHandler(final FinishCallback<Bundle> callback,
                                   final AccountServiceFuture<Bundle> future) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }

        /**
         * A service success completes the future with its Bundle. A failure goes through the
         * subclass's convertToException.
         */
        @Override
        public void onSuccess(Bundle result) {
            set(result);

        }

        @Override
        public void onFailure(int errorCode, String errorMsg) {
            setException(convertToException(errorCode, errorMsg));
        }
    }
}
