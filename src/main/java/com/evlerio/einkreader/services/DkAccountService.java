/*
 * A binder service that answers account queries from other processes. An AccountInfoAssembler
 * gathers account details: it starts an account refresh, a privilege query and a statistics update
 * together, and it builds a LoginAccountInfo once all of them have reported.
 * queryAccountInfoAsUuid reads that result back and returns it as a Bundle, while relogin delivers
 * it through a ResultReceiver proxy. Relogin holds an activity from the TopActivityPool for the
 * length of the login and releases it on either outcome.
 */
package com.evlerio.einkreader.services;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.MainThread;
import com.evlerio.einkreader.TopActivityPool;
import com.evlerio.login.ReloginListenerAdapter;
import com.evlerio.login.ResultResponseAdapter;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.MiAccount;
import com.evlerio.reader.domain.account.MiGuestAccount;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.User;
import com.evlerio.reader.domain.account.UserAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserReadingNotesManager;
import com.evlerio.reader.services.IDkAccountService;
import com.evlerio.reader.services.LoginAccountInfo;
import com.evlerio.reader.services.LoginCookie;
import com.evlerio.reader.services.UserBasicInfo;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.services.UserVipStatus;

import java.util.Set;

public class DkAccountService extends IDkAccountService.Stub {
    int mSessionAcc = 0;

    /**
     * Supplies the activity held during each relogin; every acquire is matched by a release in the
     * login callbacks.
     */
    private final TopActivityPool mTopActivityPool;

    public DkAccountService(final TopActivityPool activityPool) {
        mTopActivityPool = activityPool;
    }

    @Override
    public Bundle queryAccountInfoAsUuid(String accountUuid, boolean forceCheck) throws RemoteException {
        UserAccount account = null;
        // A non-empty MiAccount takes priority over a guest account. With neither present, account
        // stays null and the query returns null.
        if (!AccountManager.get().getAccount(MiAccount.class).isEmpty()) {
            account = AccountManager.get().getAccount(MiAccount.class);
        } else if (!AccountManager.get().getAccount(MiGuestAccount.class).isEmpty()) {
            account = AccountManager.get().getAccount(MiGuestAccount.class);
        }

        // A null or empty uuid matches whichever account is signed in. Otherwise the uuids must be
        // equal, so asking for another user's uuid returns null instead of this user's data.
        if (account == null || (!TextUtils.isEmpty(accountUuid) && !account.getAccountUuid().equals(accountUuid))) {
            return null;
        }

        // The assembler reports through a callback, so its result is handed to receive and read
        // back here with get.
        final Coming<LoginAccountInfo> loginAccountInfoComing = new Coming<LoginAccountInfo>();
        assembleAccountInfo(account, forceCheck, new AccountInfoAssembleCallback() {
            @Override
            public void onAssembled(LoginAccountInfo result) {
                loginAccountInfoComing.receive(result);
            }
        });
        return loginAccountInfoComing.get().assemble();
    }

    @Override
    public Bundle queryLoginCookie() throws RemoteException {
        return assembleLoginCookie().assemble();
    }

    /**
     * 注销当前的账户
     */
    @Override
    public void logoutCurrentAccount(ResultReceiver receiver) throws RemoteException {
        Log.v("devlog", "logoutCurrentAccount");
        // Wraps the remote receiver so that outcomes go back as success or failure calls.
        final ResultResponseAdapter.Proxy proxy = new ResultResponseAdapter.Proxy(receiver);

        Account account = AccountManager.get().getAccount(PersonalAccount.class);
        // With no personal account signed in there is nothing to log off, so success is reported
        // at once.
        if (account == null || account.isEmpty()) {
            proxy.onSuccess(null);
            return;
        }

        // Resets the binder calling identity to this process for the current thread before the
        // logoff work starts.
        Binder.clearCallingIdentity();
        // 注销账户
        account.logoff(new Account.LogoffListener() {
            @Override
            public void onLogoffOk(Account account) {
                // The bookshelf hears about the logoff before the caller is told of success.
                Bookshelf.get().onAccountLogoff(account);
                proxy.onSuccess(null);
            }

            @Override
            public void onLogoffError(Account account, String error) {
                proxy.onFailure(-1, error);
            }
        });
    }

    @Override
    public void reloginAccount(String loginName, ResultReceiver receiver) throws RemoteException {
        Log.v("devlog", "reloginAccount" );

        // Acquired before login starts. This may start TransparentTopActivity and poll for it, so
        // this binder call blocks until an activity is on top.
        final Activity activity = mTopActivityPool.acquire();

        final ReloginListenerAdapter.Proxy proxy = new ReloginListenerAdapter.Proxy(receiver);



        // As in logout, the calling identity is cleared before the account work starts.
        Binder.clearCallingIdentity();

        //  这里重新登录
        AccountManager.get().reloginAccount(loginName, new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                // A successful relogin is followed by a full info assembly without a forced
                // refresh. Only after that is the caller answered and the activity released.
                assembleAccountInfo(account, false, new AccountInfoAssembleCallback() {
                    @Override
                    public void onAssembled(LoginAccountInfo result) {
                        proxy.onLoginOk(result);
                        mTopActivityPool.release(activity);
                    }
                });
            }

            @Override
            public void onLoginError(Account account, String error) {
                // Errors go back with code 0, and the activity is released at once.
                proxy.onLoginError(0, error);
                mTopActivityPool.release(activity);
            }
        }, true);
    }



    @Override
    public void setSyncReadingProgress(boolean sync) {
        // Stored in PersonalPrefs, the same place getEnableSyncReadingProgress reads from.
        PersonalPrefs.get().setSyncEnabled(sync);
    }

    @Override
    public boolean getEnableSyncReadingProgress() {
        return PersonalPrefs.get().getSyncEnabled();
    }

    /**
     * Called by the assembler each time its check finds all inputs present.
     */
    public interface AccountInfoAssembleCallback {
        void onAssembled(LoginAccountInfo result);
    }

    private void assembleAccountInfo(Account account, boolean forceCheck, AccountInfoAssembleCallback callback) {
        AccountInfoAssembler assembler = new AccountInfoAssembler(account, forceCheck, callback);
        assembler.request();
    }

    /**
     * Collects four inputs that may arrive in any order: the account step flag, the VIP status,
     * the limited-free data and the statistics flag. Each callback records its input and then
     * calls check, so whichever input arrives last triggers assemble.
     */
    private static class AccountInfoAssembler {
        private final Account mAccount;
        private final boolean mForceRefresh;
        private final AccountInfoAssembleCallback mCallback;
        /**
         * These stay null until the privilege query answers; check treats null as not yet
         * received.
         */
        private UserVipStatus mStatus = null;
        private UserLimitedFree mLimitedFree = null;
        /**
         * Set to true on both success and error, since only the fact that the step has ended
         * matters to check.
         */
        private boolean accountChecked = false;
        private boolean cloudChecked = false;

        public AccountInfoAssembler(Account account, boolean forceCheck, AccountInfoAssembleCallback callback) {
            mAccount = account;
            mForceRefresh = forceCheck;
            mCallback = callback;
        }

        public void request() {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    // 刷新账户的详细信息
                    if (mForceRefresh) {
                        // With forceCheck, the account details are refreshed first. Either outcome
                        // marks the step done, so an error does not hold back assembly.
                        mAccount.refreshAccountDetail(null, new Account.RefreshAccountDetailListener() {
                            @Override
                            public void onRefreshAccountDetailOk(Account account) {
                                accountChecked = true;
                                check();
                            }

                            @Override
                            public void onRefreshAccountDetailError(Account account, String error) {
                                accountChecked = true;
                                check();
                            }
                        });
                    } else {
                        // Without forceCheck, the account step counts as done immediately, and
                        // check still waits for the other inputs.
                        accountChecked = true;
                        check();
                    }

                    // The callback stores whatever values it receives and retries the check, which
                    // requires both values to be non-null.
                    DkUserPrivilegeManager.get().queryUserPrivilege(new DkUserPrivilegeManager.QueryPrivilegeCallback() {
                        @Override
                        public void onQuery(UserVipStatus status, UserLimitedFree free) {
                            Debugger.get().printLine(LogLevel.EVENT, "vip", "status received");
                            mStatus = status;
                            mLimitedFree = free;
                            check();
                        }
                    });

                    // 更新一次阅读统计信息
                    DkCloudStatistics.get().update(true, new DkCloudStatistics.StatisticsHandler() {
                        @Override
                        public void onUpdateOk() {
                            cloudChecked = true;
                            check();
                        }

                        @Override
                        public void onUpdateError(String error) {
                            cloudChecked = true;
                            check();
                        }
                    });
                }
            });
        }

        private void check() {
            // For example, with forceCheck false, accountChecked is already true, so assembly runs
            // when the later of the privilege answer and the statistics update arrives.
            if (accountChecked && mStatus != null && mLimitedFree != null && cloudChecked) {
                assemble();
            }
        }

        private void assemble() {
            // 刷新笔记
            DkUserReadingNotesManager.get().refreshNotesFromCloud();

            // 更新一次阅读统计信息
            DkCloudStatistics.get().update(true, new DkCloudStatistics.StatisticsHandler() {
                @Override
                public void onUpdateOk() {
                    cloudChecked = true;
                }

                @Override
                public void onUpdateError(String error) {
                    cloudChecked = true;
                }
            });

            // The account must be a UserAccount, because this cast and the signature lookup below
            // both require it.
            User user = ((UserAccount) mAccount).getUserInfo().mUser;

            UserBasicInfo userBasicInfo = new UserBasicInfo();
            userBasicInfo.mUserId = user.mUserId;
            userBasicInfo.mIconUrl = user.mIconUrl;
            userBasicInfo.mNickName = user.mNickName;

            final long readingTime = DkCloudStatistics.get().getTotalReadingTime();
            final long total_book = DkCloudStatistics.get().getTotalCompletedBooks();
            final long total_reading = DkCloudStatistics.get().getTotalReadingBooks();
            final long mNotBookNote = DkUserReadingNotesManager.get().getNoteCount();

            // The account type is sent as its enum ordinal, and the privilege objects are sent as
            // JSON strings.
            LoginAccountInfo loginAccountInfo = new LoginAccountInfo(
                    userBasicInfo,
                    mAccount.getAccountUuid(),
                    mAccount.getAccountType().ordinal(),
                    mAccount.getLoginName(),
                    mAccount.getAccountDetail().getAliasName(),
                    mAccount.getLoginToken(),
                    ((UserAccount) mAccount).getUserInfo().mUserSummary.mSignature,
                    mStatus.toJson(),
                    mLimitedFree.toJson(),
                    readingTime,
                    total_book,
                    total_reading,
                    mNotBookNote);

            mCallback.onAssembled(loginAccountInfo);
        }
    }

    private LoginCookie assembleLoginCookie() {
        LoginCookie loginCookie = new LoginCookie();
        loginCookie.mDeviceId = ReaderEnv.get().getDeviceId();
        loginCookie.mAppId = ReaderEnv.get().getAppId();
        loginCookie.mVersionCode = String.valueOf(ReaderEnv.get().getVersionCode());
        loginCookie.mChannel = ReaderEnv.get().getDistChannel();
        loginCookie.mEarlyAccessId = ReaderEnv.get().getEarlyAccessId();
        loginCookie.mImeiMd5 = AccountManager.get().getImeiMd5();
        Set<String> deviceIdSet = AccountManager.get().getDeviceIdSet();
        // The device ids are joined with commas in set iteration order, so {a, b} becomes "a,b". A
        // null or empty set leaves the field unset.
        if (deviceIdSet != null && deviceIdSet.size() > 0) {
            loginCookie.mDeviceIdSet = TextUtils.join(",", deviceIdSet);
        }
        return loginCookie;
    }
}
