/*
 * Drives QR-code login for a MiGuestAccount. start checks the network, fetches a signed nonce from
 * WxQRCodeService inside a WebSession, and passes it to ThirdWeiXin with this task as the OAuth
 * listener. The SDK then calls back with the QR image, which is decoded into a bitmap for the
 * listener, and later with the authorization outcome. A successful outcome runs LoginMiGuestJob.
 * mResponded, shared by onAuthFinish and loginCancel, lets only one of them report a final login
 * result.
 */
package com.evlerio.reader.domain.account;

import android.graphics.BitmapFactory;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.LoginMiGuestJob;
import com.evlerio.reader.domain.account.oauth.weixin.ThirdWeiXin;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.readercore.R;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

public class WxQRCodeLoginTask implements LoginTask<MiGuestAccount>, OAuthListener {

    private final MiGuestAccount mAccount;
    private final Account.QRCodeLoginListener mLoginListener;
    private final ThirdWeiXin mThirdWechat;
    /**
     * Set once a final login result has been reported; timeouts do not set it.
     */
    private boolean mResponded = false;

    public static class Factory implements LoginTaskFactory<WxQRCodeLoginTask, MiGuestAccount> {
        @Override
        public WxQRCodeLoginTask build(MiGuestAccount account, Account.LoginListener loginListener) {
            // The cast requires the listener to be a QRCodeLoginListener; any other LoginListener
            // throws ClassCastException here.
            return new WxQRCodeLoginTask(account, (Account.QRCodeLoginListener) loginListener);
        }
    }

    public WxQRCodeLoginTask(MiGuestAccount account, Account.QRCodeLoginListener listener) {
        mAccount = account;
        mLoginListener = listener;
        mThirdWechat = new ThirdWeiXin();
    }

    @Override
    public void start() {
        if (!NetworkMonitor.get().isNetworkConnected()) {
            // Without a network, the QR error is reported with code -1 and no session is opened.
            mLoginListener.onQueryQRCodeError(-1, DkApp.get().getString(R.string.report_no_network_error));
            return;

        }
        new WebSession() {
            private WebQueryResult<WxQRCodeService.QRCodeInfo> mQRCodeResult;

            // Runs the signature query; if it throws, mQRCodeResult stays null and onSessionFailed
            // handles that case.
            protected void onSessionTry() throws Exception {
                mQRCodeResult = new WxQRCodeService(this, null).querySignature();
            }

            protected void onSessionSucceeded() {
                WxQRCodeService.QRCodeInfo value = mQRCodeResult.mValue;
                // A status of 0 plus a non-empty nonce, signature and timestamp are needed to
                // request the QR code; otherwise the server status is reported as a query error.
                if (mQRCodeResult.mStatusCode == 0 && value != null && value.isValid()) {
                    mThirdWechat.getQRCode(value, WxQRCodeLoginTask.this);
                } else {
                    mLoginListener.onQueryQRCodeError(mQRCodeResult.mStatusCode, mQRCodeResult.mStatusMessage);
                }
            }

            protected void onSessionFailed() {
                // the query may have failed before any result was produced
                if (mQRCodeResult == null) {
                    mLoginListener.onQueryQRCodeError(-1, "");
                    return;
                }
                mLoginListener.onQueryQRCodeError(mQRCodeResult.mStatusCode, mQRCodeResult.mStatusMessage);
            }
        }.open();
    }

    @Override
    public void onAuthGotQrcode(String s, byte[] bytes) {
        // The whole byte array is decoded as one image; BitmapFactory returns null if it cannot
        // decode, and that null is passed on unchanged.
        mLoginListener.onQueryQRCodeOk(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    @Override
    public void onQrcodeScanned() {

    }

    @Override
    public void onAuthFinish(OAuthErrCode oAuthErrCode, String s) {
        // A timeout is reported as a QR query error and leaves mResponded false, so a later result
        // or cancel can still report.
        if (oAuthErrCode.equals(OAuthErrCode.WechatAuth_Err_Timeout)) {
            mLoginListener.onQueryQRCodeError(oAuthErrCode.getCode(), "");
        } else {
            if (!mResponded) {
                onAuthResult(oAuthErrCode, s);
                mResponded = true;
            }
        }
    }

    public void loginCancel() {
        // Reports an error only if no result was sent yet and ThirdWeiXin confirms the cancel;
        // otherwise nothing happens.
        if (!mResponded && mThirdWechat.cancelQRCodeLogin()) {
            mLoginListener.onLoginError(AccountManager.get().getAccount(MiGuestAccount.class), "");
            mResponded = true;
        }
    }

    private void onAuthResult(OAuthErrCode oAuthErrCode, String s) {
        if (oAuthErrCode.equals(OAuthErrCode.WechatAuth_Err_OK)) {
            // The string delivered with the OK code is handed to LoginMiGuestJob. Each outcome is
            // logged to DkReporter before the listener receives the stored MiGuestAccount.
            new LoginMiGuestJob(mAccount, s, new Account.LoginListener() {
                @Override
                public void onLoginOk(Account account) {
                    DkReporter.get().logAutoEvent("login", "wechat", "success");
                    mLoginListener.onLoginOk(AccountManager.get().getAccount(MiGuestAccount.class));
                }

                @Override
                public void onLoginError(Account account, String reason) {
                    DkReporter.get().logAutoEvent("login", "wechat", "failed");
                    mLoginListener.onLoginError(AccountManager.get().getAccount(MiGuestAccount.class), reason);
                }
            }, null, true).init();
        } else {
            // Any code other than OK or timeout ends as a login error with an empty reason.
            mLoginListener.onLoginError(AccountManager.get().getAccount(MiGuestAccount.class), "");
        }
    }
}
