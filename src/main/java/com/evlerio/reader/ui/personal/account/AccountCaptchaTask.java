/*
 * Gets a captcha answer from the user as a future. A pooled thread downloads the captcha image,
 * and the main thread then shows a dialog with that image. The future completes with a pair of the
 * typed code and the second element of the downloaded pair. It fails with IOException when the
 * download returns null, and with OperationCanceledException when the dialog is cancelled. The
 * constructor's callable is never used; start() must be called for the future to ever complete.
 */
package com.evlerio.reader.ui.personal.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.OperationCanceledException;
import android.util.Pair;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.xiaomi.accountsdk.account.XMPassport;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class AccountCaptchaTask extends FutureTask<Pair<String, String>> {
    private final String mCaptchaUrl;
    private final Context mContext;

    public AccountCaptchaTask(Context context, String captchaUrl) {
        super(new Callable<Pair<String,String>>() {
            @Override
            public Pair<String, String> call() throws Exception {
                throw new IllegalStateException("this will never call.");
            }
        });
        this.mContext = context;
        this.mCaptchaUrl = captchaUrl;
    }

    public AccountCaptchaTask start() {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                // Network download, kept off the main thread; a null result is the only failure
                // signal checked here.
                final Pair<Bitmap, String> image = XMPassport.getCaptchaImage(mCaptchaUrl);
                if (image == null) {
                    setException(new IOException("获取验证码失败"));
                    return;
                }
                // The dialog is a view, so it is built and shown on the main thread.
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // The typed code is paired with the second element of the downloaded pair,
                        // so the caller gets both values together in one result.
                        new CatpchaValidateDialog(mContext, image.first) {
                            @Override
                            void onEnterCaptCode(String code) {
                                set(new Pair<>(code, image.second));
                            }

                            @Override
                            protected void onCancel() {
                                super.onCancel();
                                // Completing with a failure on cancel keeps a caller blocked in
                                // get() from waiting forever.
                                setException(new OperationCanceledException());
                            }
                        }.show();
                    }
                });
            }
        });
        return this;
    }
}
