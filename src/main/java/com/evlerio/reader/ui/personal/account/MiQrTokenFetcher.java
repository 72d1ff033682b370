/*
 * Runs a QR-code login through XMPassport and passes the resulting service token to a TokenFetcher
 * callback. fetch() builds a one-shot WebSession. Its try step requests a QR login URL, renders it
 * as a bitmap for the QrLoginCallback, then long-polls on a pooled thread until the code is used
 * or the poll fails. A failure in either phase stores a message on the session, tells the
 * listener, and makes the try step throw, so the session's failure hook hands that message to
 * callback.onError. cancel() closes the session and cancels the poll, and mFuture is the state the
 * two share for that.
 */
package com.evlerio.reader.ui.personal.account;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.login.QrLoginCallback;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.QRCodeUtils;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.common.webservices.WebSessionConfig;
import com.evlerio.reader.domain.account.login.TokenFetcher;
import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.QRLoginUrlInfo;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;
import com.xiaomi.passport.utils.AuthenticatorUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MiQrTokenFetcher implements TokenFetcher {
    private static final String TAG = "TokenFetcher";
    private final QrLoginCallback mListener;
    private WebSession mWebSession;
    /**
     * Volatile because onSessionTry writes it while cancel() reads it, possibly from another
     * thread. It holds the long-poll task so cancel() can reach it.
     */
    private volatile Future<AccountInfo> mFuture;

    public MiQrTokenFetcher(QrLoginCallback listener) {
        this.mListener = listener;
    }

    @Override
    public void fetch(Callback callback) {
        final WebSessionConfig config = new WebSessionConfig.Builder().queueName(this.getClass().getName()).build();
        // Each fetch() replaces mWebSession with a new session, so cancel() only reaches the most
        // recent one.
        mWebSession = new WebSession(config) {
            // These belong to this session object and carry results from onSessionTry to the
            // success and failure hooks. A fresh session starts with both null.
            String mToken;
            String mErrorMessage;

            @Override
            protected void onSessionTry() throws Exception {
                QRLoginUrlInfo info = null;
                // Errors from getQRLoginUrl are turned into a stored message and a listener call
                // rather than rethrown, so the single check below can end the try step.
                try {
                    info = XMPassport.getQRLoginUrl("reader", "");
                    final Bitmap qrBitmap = QRCodeUtils.createQRCode(info.loginUrl, 270);
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onReceiveQRCode(qrBitmap);
                        }
                    });
                } catch (AccessDeniedException e) {
                    mErrorMessage = "访问频率过高,请稍后再登录";
                    if (mListener != null) {
                        mListener.onReceiveQRCodeError(mErrorMessage);
                    }
                } catch (AuthenticationFailureException | InvalidResponseException e) {
                    mErrorMessage = "获取二维码失败";
                    if (mListener != null) {
                        mListener.onReceiveQRCodeError(mErrorMessage);
                    }
                } catch (IOException e) {
                    mErrorMessage = "获取二维码失败";
                    if (mListener != null) {
                        mListener.onReceiveQRCodeError(mErrorMessage);
                    }
                }
                // A non-empty message means one of the catches above ran and info is still null.
                // Throwing sends the session to onSessionFailed with that message.
                if (!TextUtils.isEmpty(mErrorMessage)) {
                    throw new Exception();
                }
                // If the session was cancelled while the QR code was being fetched, it stops here,
                // before any long poll starts.
                if (isCancelling()) {
                    return;
                }

                final QRLoginUrlInfo finalQrLoginUrlInfo = info;
                // The poll runs as a separate Future so cancel() can cancel it. Each handled
                // failure sets the message, notifies the listener on the main thread and falls
                // through to return null.
                final Future<AccountInfo> future = PooledThread.call(new Callable<AccountInfo>() {
                    @Override
                    public AccountInfo call() throws Exception {
                        try {
                            return XMPassport.loginByLongPolling(finalQrLoginUrlInfo);
                        } catch (NeedNotificationException e) {
                            Debugger.get().printLine(LogLevel.WARNING, TAG, "risk account ", e);
                            // An account that needs extra verification is handed to
                            // AccountAuthenticationTask, whose result is awaited for at most one
                            // hour. An exception from that wait escapes call() instead of becoming
                            // null.
                            return new AccountAuthenticationTask(e.getNotificationUrl()).start().get(1, TimeUnit.HOURS);
                        } catch (AccessDeniedException e) {
                            mErrorMessage = "访问频率过高,请稍后再登录";
                            Debugger.get().printLine(LogLevel.INFO, TAG, "qr login frequent");
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onReceiveQRCodeError(mErrorMessage);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            // A socket timeout during the poll is reported through onQRCodeTimeout
                            // rather than onReceiveQRCodeError. Every other IOException takes the
                            // generic error path.
                            if (e instanceof SocketTimeoutException) {
                                mErrorMessage = "二维码已过期";
                                Debugger.get().printLine(LogLevel.EVENT, TAG, "qr login time out");
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onQRCodeTimeout();
                                        }
                                    }
                                });
                            } else {
                                mErrorMessage = "获取二维码失败";
                                MainThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mListener != null) {
                                            mListener.onReceiveQRCodeError(mErrorMessage);
                                        }
                                    }
                                });
                                Debugger.get().printLine(LogLevel.EVENT, TAG, "qr fetch error");
                            }

                        } catch (AuthenticationFailureException | InvalidResponseException | InvalidCredentialException e) {
                            mErrorMessage = "获取二维码失败";
                            MainThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onReceiveQRCodeError(mErrorMessage);
                                    }
                                }
                            });
                            Debugger.get().printLine(LogLevel.EVENT, TAG, "qr fetch error");
                        }
                        // Reached only after a handled failure. The null tells the session thread
                        // that the poll produced no account.
                        return null;
                    }
                });
                mFuture = future;
                // cancel() may have run before mFuture was set, so the future is cancelled here.
                if (isCancelling()) {
                    future.cancel(true);
                }
                // Blocks the session thread until the poll finishes. If the future was cancelled,
                // get() throws CancellationException instead of returning.
                AccountInfo accountInfo = future.get();
                // Null means a handled failure with mErrorMessage already set, so throwing routes
                // it to onSessionFailed.
                if (accountInfo == null) {
                    throw new Exception();
                }
                mToken = accountInfo.serviceToken;
                // The account is passed to AuthenticatorUtil.addOrUpdateAccountManager inside the
                // try step, after the token has been kept for onSessionSucceeded.
                AuthenticatorUtil.addOrUpdateAccountManager(DkApp.get(), accountInfo);
            }

            @Override
            protected void onSessionSucceeded() {
                callback.onTokenFetched(mToken);
            }

            @Override
            protected void onSessionFailed() {
                callback.onError(mErrorMessage);
            }
        };
        mWebSession.open();
    }

    @Override
    public void cancel() {
        // The isCancelling check stops close() from running on a session that is already shutting
        // down. Nulling the field makes a repeated cancel() skip the session.
        if (mWebSession != null && !mWebSession.isCancelling()) {
            mWebSession.close();
            mWebSession = null;
        }
        // cancel(true) asks for the poll thread to be interrupted while it waits in
        // loginByLongPolling. Nulling the field makes a later cancel() skip it.
        if (mFuture != null && !mFuture.isCancelled()) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }
}
