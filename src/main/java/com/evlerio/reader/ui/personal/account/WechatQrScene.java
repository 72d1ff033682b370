/*
 * Shows a QR code for the startWechatQRLogin flow and turns its outcome into either a login or a
 * return to the previous scene. getQrCode resets the view to a loading state and starts the login.
 * Its QrLoginCallback switches between the QR image and a refresh panel, while the FinishCallback
 * reads the Future's result. The back button and onDeactive share mFuture and cancel an unfinished
 * login. isBack tells the finish path whether the scene was already popped.
 */
package com.evlerio.reader.ui.personal.account;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.einkreader.R;
import com.evlerio.login.QrLoginCallback;
import com.evlerio.reader.common.ui.Scene;
import com.evlerio.reader.common.ui.SceneContext;
import com.evlerio.reader.common.ui.SimpleHeader;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.ui.general.DkToast;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class WechatQrScene extends Scene<SimpleHeader> {
    private final ImageView mQRImage;
    private final View mLoadingView;
    private final View mRefreshView;

    private Future<Account> mFuture;
    /**
     * Set only by the back button. It stops the finish callback from calling pop() a second time.
     */
    private boolean isBack;

    public WechatQrScene(ManagedContextBase context, SceneContext sceneContext) {
        super(context, sceneContext, R.layout.account__wx_login_view__qr);
        mQRImage = (ImageView) findViewById(R.id.account__login_view__qr_code);
        mLoadingView = findViewById(R.id.account__login_view__qr_code_container);
        mRefreshView = findViewById(R.id.account__login_view__qr_code_refresh_container);

        // Refresh restarts the login. getQrCode immediately switches to the loading view, so the
        // visibility set here lasts only until that call.
        findViewById(R.id.account__login_view__qr_code_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRefreshView.setVisibility(View.GONE);
                mQRImage.setVisibility(View.VISIBLE);
                getQrCode();
            }
        });
    }

    @Override
    public void updateHeader(SimpleHeader header) {
        header.mTitle.setText("微信登录");
        header.mSubTitle.setVisibility(View.GONE);
        header.mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFuture != null && !mFuture.isDone()) {
                    mFuture.cancel(true);
                }
                isBack = true;
                pop();
            }
        });
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        getQrCode();
    }

    @Override
    protected void onDeactive() {
        // Only an unfinished login is cancelled. cancel(true) also asks for the task behind the
        // Future to be interrupted.
        if (mFuture != null && !mFuture.isDone()) {
            mFuture.cancel(true);
        }
        super.onDeactive();
    }

    private void getQrCode() {
        mLoadingView.setVisibility(View.VISIBLE);
        mQRImage.setVisibility(View.GONE);
        mRefreshView.setVisibility(View.GONE);
        // The previous bitmap is dropped so an old code cannot reappear while the new request is
        // pending.
        mQRImage.setImageBitmap(null);
        // The returned Future replaces mFuture, which the back button and onDeactive use to
        // cancel.
        mFuture = EinkLoginUtility.startWechatQRLogin(new QrLoginCallback() {
            @Override
            public void onReceiveQRCode(Bitmap bitmap) {
                mLoadingView.setVisibility(View.GONE);
                mQRImage.setVisibility(View.VISIBLE);
                mRefreshView.setVisibility(View.GONE);
                mQRImage.setImageBitmap(bitmap);
            }

            // Error and timeout both hide the loading view and show the refresh panel, leaving the
            // QR image as it was.
            @Override
            public void onReceiveQRCodeError(String errMsg) {
                mLoadingView.setVisibility(View.GONE);
                mRefreshView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onQRCodeScanned() {
                Log.v("dev", "qr code scanned");
            }

            @Override
            public void onQRCodeTimeout() {
                mLoadingView.setVisibility(View.GONE);
                mRefreshView.setVisibility(View.VISIBLE);
            }
        }, new FinishCallback<Account>() {
            @Override
            public void run(Future<Account> future) {
                try {
                    // get() returns the Account on success. A failure arrives as an
                    // ExecutionException whose cause is checked below.
                    Account account = future.get();
                    Log.v("dev", "login success");
                    getContext().queryFeature(AccountFeature.class).onAccountLogin(account);
                    exit();
                    return;
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted wait is ignored; only login failures are reported
                    if (e instanceof ExecutionException) {
                        Throwable err = e.getCause();
                        // Only a QrAuthException with a non-empty message produces a toast. Other
                        // causes fall through silently to pop().
                        if (err instanceof QrAuthException) {
                            Log.v("dev", "login failure", e);
                            String errMsg = err.getMessage();
                            if (!TextUtils.isEmpty(errMsg)) {
                                DkToast.makeText(getContext(), errMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                // After any failure the scene pops itself, unless the back button already did.
                // Success has already returned above after exit().
                if (!isBack) {
                    pop();
                }
            }
        });
    }
}
