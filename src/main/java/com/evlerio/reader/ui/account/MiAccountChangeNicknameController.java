/*
 * Multi-line input screen for changing the Xiaomi account nickname, limited to 20 characters and
 * prefilled with the stored nickname. On save, the filtered text is compared with the stored
 * nickname; only a changed name goes on to look up the Xiaomi account, request a "passportapi"
 * auth token, and send the change in a WebSession. Every outcome ends in onOk or onFailed on the
 * SaveInputResultListener passed along the whole asynchronous chain. A rejected token is
 * invalidated and the whole save restarts from the account lookup.
 */
package com.evlerio.reader.ui.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.text.TextUtils;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.MiSdkUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.domain.account.MiAccountDetail;
import com.evlerio.reader.domain.account.webservice.MiPassportService;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.ui.general.IMultiLineTextInput;
import com.evlerio.reader.ui.general.MultiLineInputController;
import com.evlerio.reader.ui.general.UserInfoFilter;
import com.evlerio.readercore.R;
import com.xiaomi.accountsdk.account.exception.InvalidParameterException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;

public class MiAccountChangeNicknameController extends MultiLineInputController {
    private static final int NICK_NAME_MAX_LENGTH = 20;
    /**
     * Routes the input's save action to saveNickname, carrying the caller's result listener
     * through every later asynchronous step.
     */
    private IMultiLineTextInput.OnSaveInputListener mOnSaveInputListener =
            new IMultiLineTextInput.OnSaveInputListener() {
                @Override
                public void saveInput(String newNickName, IMultiLineTextInput.SaveInputResultListener resultListener) {
                    saveNickname(newNickName, resultListener);
                }
            };

    public MiAccountChangeNicknameController(ManagedContextBase context) {
        super(context);

        setTitleText(R.string.personal__miaccount_change_nickname_view__title);
        setMaxInputLength(NICK_NAME_MAX_LENGTH);
        // The chain from MiAccount to the nickname must be populated when this controller is
        // built, or construction throws.
        MiAccountDetail miAccountDetail = AccountManager.get().getAccount(MiAccount.class).getAccountDetail();
        setUserInputtedText(miAccountDetail.mUserInfo.mUser.mNickName);
        setOnSaveInputListener(mOnSaveInputListener);
    }

    private void saveNickname(String newNickName, IMultiLineTextInput.SaveInputResultListener resultListener) {
        MiAccountDetail miAccountDetail = AccountManager.get().getAccount(MiAccount.class).getAccountDetail();
        // The comparison and the upload both use the filtered text, not the raw input.
        final String myNickName = UserInfoFilter.verityHtmlInfo(newNickName);
        // Unchanged names succeed without any network call; for example, stored "Reader" and typed
        // "Reader" go straight to onOk.
        if (!myNickName.equals(miAccountDetail.mUserInfo.mUser.mNickName)) {
            MiSdkManager xmsf = MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext());
            xmsf.getXiaomiAccount(new MiSdkManager.OnAccountGet() {
                @Override
                public void onAccountGet(Account xiaomiAccount) {
                    // With no Xiaomi account this reports the generic change failure.
                    if (null == xiaomiAccount) {
                        resultListener.onFailed(getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed));
                        return;
                    }
                    // The token is requested against the current top activity; the callback reads
                    // it from the "authtoken" bundle key and hands it to changeNickName.
                    xmsf.getAuthToken(xiaomiAccount, "passportapi", null,
                            DkApp.get().getTopActivity(),
                            new AccountManagerCallback<Bundle>() {
                                @Override
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle result = future.getResult();
                                        String authToken = result.getString("authtoken");
                                        changeNickName(myNickName, authToken, resultListener);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A lookup failure is reported as a network error when
                                        // offline, otherwise as the generic change failure.
                                        String failedMessage = !NetworkMonitor.get().isNetworkConnected() ?
                                                DkApp.get().getApplicationContext().getResources().getString(R.string.general__shared__network_error) :
                                                getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed);
                                        resultListener.onFailed(failedMessage);
                                    }
                                }
                            }
                    );
                }
            });
        } else {
            resultListener.onOk();
        }

    }

    /**
     * The authToken parameter is used only to invalidate the token after an authentication
     * failure.
     */
    private void changeNickName(final String myNickName, final String authToken,
                                final IMultiLineTextInput.SaveInputResultListener resultListener) {
        final MiSdkManager xmsf = MiSdkUtils.getMiSdkManager(DkApp.get().getApplicationContext());
        // The session's fields carry what onSessionTry learned into the success and failure
        // callbacks, which choose the listener call.
        new WebSession(DkSessionConfig.VALUE) {
            // Stays null when the blocking account lookup finds no account, which
            // onSessionSucceeded reports as a generic failure.
            private WebQueryResult<Void> mWebResult = null;
            private boolean mIsAuthTokenInvalid = false;
            private boolean mIsNicknameInvalid = false;

            @Override
            protected void onSessionTry() throws Exception {
                MiPassportService service = new MiPassportService(this);
                try {
                    if (null != xmsf.blockingGetXiaomiAccount()) {
                        mWebResult = service.changeNickname(myNickName);
                    }
                } catch (AuthenticationFailureException e) {
                    // Each flag is set before rethrowing so the session still fails while
                    // onSessionFailed can tell the two causes apart.
                    mIsAuthTokenInvalid = true;
                    throw e;
                } catch (InvalidParameterException e) {
                    mIsNicknameInvalid = true;
                    throw e;
                }
            }

            @Override
            protected void onSessionSucceeded() {
                // On status 0 the local account copy is updated before the listener hears success.
                // Otherwise the server's message is preferred over the generic failure text. With
                // no Xiaomi account during the session there is no result, and the generic
                // failure is reported.
                if (mWebResult == null) {
                    resultListener.onFailed(MiAccountChangeNicknameController.this.getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed));
                } else if (mWebResult.mStatusCode == 0) {
                    AccountManager.get().getAccount(MiAccount.class).updateNickname(myNickName);
                    resultListener.onOk();
                } else if (!TextUtils.isEmpty(mWebResult.mStatusMessage)) {
                    resultListener.onFailed(mWebResult.mStatusMessage);
                } else {
                    resultListener.onFailed(MiAccountChangeNicknameController.this.getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__failed));
                }
            }

            @Override
            protected void onSessionFailed() {
                // Causes are checked in order: rejected token, then invalid nickname, and anything
                // else counts as a network error.
                if (mIsAuthTokenInvalid) {
                    // 令牌失效时先作废，再重新获取令牌并重试
                    xmsf.invalidateAuthToken("com.xiaomi", authToken);
                    // The retry compares against the stored nickname again, so it reports onOk at
                    // once if that nickname already matches.
                    saveNickname(myNickName, resultListener);
                } else if (mIsNicknameInvalid) {
                    resultListener.onFailed(MiAccountChangeNicknameController.this.getContext().getResources().getString(R.string.personal__miaccount_change_nickname_view__invalid));
                } else {
                    resultListener.onFailed(MiAccountChangeNicknameController.this.getContext().getResources().getString(R.string.general__shared__network_error));
                }
            }

        }.open();
    }
}
