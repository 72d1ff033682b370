/*
 * Acts as the single hub for user accounts. It builds one instance per account class from
 * AccountFactoryRegistry, loads it from the account database, caches it in mAccountMap and hands
 * out that same instance afterwards. Login requests go to LoginService and come back through
 * wrapping listeners, which broadcast the login, report it to the server and then forward it to
 * the caller. Accounts report back through the AccountContext callbacks, and those drive the
 * listener broadcasts. startup must run before get. Query, logoff and relogin work is posted
 * through MainThread.run, and privacy agreement clears the cache so that every account is rebuilt.
 */
package com.evlerio.reader.domain.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.alipay.android.client.Aes;
import com.alipay.android.client.Rsa;
import com.evlerio.common.permission.IndispensablePermission;
import com.evlerio.common.permission.PermissionRequestResult;
import com.evlerio.core.app.ActivityLifecycleMonitor;
import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.login.PhoneTicketLoginCallback;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.abk.QingtingManager;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.common.misdk.OnAccountVisibilityChecked;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.login.TokenFetcher;
import com.evlerio.reader.domain.account.oauth.weixin.WeixinFactory;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.store.DkSessionConfig;
import com.evlerio.reader.domain.store.DkTaskService;
import com.evlerio.readercore.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Also reacts to three kinds of event: activity lifecycle, to fail a login when no managed
 * activity remains; the permission result, to re-broadcast login once permission is granted; and
 * privacy agreement, to rebuild the accounts.
 */
public class AccountManager extends BaseAccountManager implements ActivityLifecycleMonitor, PermissionRequestResult, PrivacyManager.PrivacyAgreedListener {
    /**
     * Identifiers returned by listLoginMethods and stored as the last login type.
     * notifyAccountMerged records a XIAO_MI login as MI_LOCAL_LOGIN and a XIAOMI_GUEST login as
     * WX_LOGIN, whatever login method was actually used.
     */
    public static final String MI_LOCAL_LOGIN = "MI_LOCAL";
    public static final String MI_SYSTEM_LOGIN = "MI_SYSTEM";
    public static final String WX_LOGIN = "WX_LOGIN";
    public static final String MI = "MI";
    private static final int GREY_SCALE_LUCKY_NUMBER = 12;
    private final Context mContext;
    /**
     * Both databases reach accounts only through mAccountContext; accounts get no direct reference
     * to them.
     */
    private final ManagedDatabase mTokenDb;
    private final ManagedDatabase mDb;
    private final AccountContext mAccountContext;
    private final LoginService mLoginService;
    private final PrivacyManager mPrivacyManager;

    /**
     * 账户类构造器集合
     */
    private final AccountFactoryRegistry mAccountFactoryRegistry = new AccountFactoryRegistry();
    private final LoginChooserRegistry mLoginChooserRegistry = new LoginChooserRegistry();

    /**
     * Cached result of getImeiMd5. It stays null until the anonymous account's uuid is first read.
     */
    private String mImeiMd5 = null;
    /**
     * Value of the last hex digit of mImeiMd5, in the range 0 to 15. It stays 0 when that
     * character cannot be parsed as hex.
     */
    private int mImeiGroupIndex = 0;

    /**
     * 已创建的各账户，按账户类型索引
     */
    private final HashMap<Class<? extends Account>, Account> mAccountMap = new HashMap<>();

    /**
     * Copy-on-write, so a listener may add or remove itself while a broadcast is iterating.
     * addIfAbsent keeps each listener in the list at most once.
     */
    private final CopyOnWriteArrayList<AccountListener> mListenerList = new CopyOnWriteArrayList<>();

    private AccountManager(Context context, PrivacyManager privacyManager) {
        super(context);

        mContext = context;
        mPrivacyManager = privacyManager;
        mTokenDb = TokenDatabaseHelper.open();
        mDb = AccountDatabaseHelper.open();
        // Callback surface handed to every account factory and to LoginService. Accounts reach the
        // databases, strings and sibling accounts through it.
        mAccountContext = new AccountContext() {
            @Override
            public void loginOk(Account account) {
                Debugger.get().assertTrue(MainThread.is());
                synchronized (AccountManager.this) {
                    // Caches the account under its runtime class. Later getAccount calls for that
                    // class then return this logged-in object instead of the one built from the
                    // database.
                    mAccountMap.put(account.getClass(), account);
                }
            }

            @Override
            public void logoffOk(Account account) {
                Debugger.get().assertTrue(MainThread.is());
                // Logoff is broadcast from here, and the anonymous account is then announced as
                // logged in.
                notifyAccountLogoffOk(account);
            }

            @Override
            public void detailChanged(Account account) {
                // Unlike loginOk and logoffOk, this callback does not assert that it runs on the
                // main thread.
                notifyAccountDetailChanged(account);
            }

            @Override
            public ManagedDatabase getAccountDatabase() {
                return mDb;
            }

            @Override
            public ManagedDatabase getTokenDatabase() {
                return mTokenDb;
            }

            @Override
            public String getString(int resId) {
                return mContext.getString(resId);
            }

            @Override
            public <T extends Account> T getAccount(Class<T> type) {
                return AccountManager.this.getAccount(type);
            }
        };

        mLoginService = new LoginService(mAccountContext);

        DkApp.get().addActivityLifecycleMonitor(this);
        mPrivacyManager.addOnPrivacyAgreedListener(this);
    }

    /**
     * Returns whatever startup stored in the inherited mSingleton, cast to this class.
     */
    public static AccountManager get() {
        return (AccountManager)mSingleton;
    }

    /**
     * Must run once before get. If the constructor throws, the exception is printed and mSingleton
     * keeps its earlier value.
     */
    public static void startup(Context context, PrivacyManager privacyManager) {
        try {
            mSingleton = new AccountManager(context, privacyManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns NONE when the PersonalAccount is missing or empty. Otherwise it returns the type
     * that account reports, for example XIAO_MI or XIAOMI_GUEST, which isCurrentMiAccount compares
     * against.
     */
    public AccountType getCurrentAccountType() {
        if (getAccount(PersonalAccount.class) == null || getAccount(PersonalAccount.class).isEmpty()){
            return AccountType.NONE;
        }
        return getAccount(PersonalAccount.class).getAccountType();
    }

    /**
     * 在小米的登陆体系中，必须是小米系列帐号才可以检查它是不是当前账户
     */
    public boolean isCurrentMiAccount(Account account) {
        if (account == null ){
            return false;
        }

        // An account whose type differs from the current PersonalAccount type cannot be the
        // current one.
        if(account.getAccountType() != getCurrentAccountType()){
            return false;
        }

        // This is an identity comparison: the argument must be the very instance cached for
        // MiGuestAccount or MiAccount. Every other account type yields false.
        if(account.getAccountType().equals(AccountType.XIAOMI_GUEST)) {
            return (account == getAccount(MiGuestAccount.class));
        } else if(account.getAccountType().equals(AccountType.XIAO_MI)) {
            return (account== getAccount(MiAccount.class));
        }
        return false;
    }

    @Override
    public void onPrivacyAgreed() {
        // 重置帐号，使各账户重新初始化
        synchronized (this) {
            // Clearing the cache forces each account to be rebuilt by its factory and re-read from
            // the database on its next access.
            mAccountMap.clear();
        }
        // The rebuilt anonymous account is announced as logged in, but only if it holds data, so
        // listeners pick it up.
        Account anonymousAccount = getAccount(AnonymousAccount.class);
        if(anonymousAccount != null && !anonymousAccount.isEmpty()) {
            notifyAccountLoginOk(anonymousAccount);
        }

        // The cached Weixin installed status is reset so that it is checked again after consent.
        new WeixinFactory().build(mPrivacyManager).resetInstalledStatus();
    }

    @Override
    public void addAccountListener(AccountListener listener) {
        mListenerList.addIfAbsent(listener);
    }

    @Override
    public void removeAccountListener(AccountListener listener) {
        mListenerList.remove(listener);
    }

    /**
     * 退出当前登陆的账户
     */
    public void logoffCurrentAccount(final Account.LogoffListener listener) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                Account account = getAccount(PersonalAccount.class);
                // Only a non-empty XIAO_MI account really logs off. Every other case, including an
                // empty account, reports success at once with the current PersonalAccount.
                if (!account.isEmpty() && account.getAccountType().equals(AccountType.XIAO_MI)) {
                    account.logoff(listener);
                } else {
                    listener.onLogoffOk(account);
                }
            }
        });
    }

    /**
     * Result of queryUserAccount and queryAccount. On error the account passed is the cached
     * instance, which may be empty, and message may be null.
     */
    public interface QueryAccountListener {
        void onQueryAccountOk(Account account);
        void onQueryAccountError(Account account, String message);
    }

    /**
     * 功能：查询用户帐号，优先返回已登录的小米帐号，其次小米游客帐号，否则发起登录
     */
    public void queryUserAccount(@NonNull final QueryAccountListener listener){
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                // Nothing is queried until the privacy terms are agreed. If the user refuses, an
                // error is reported with a null message.
                mPrivacyManager.checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                    @Override
                    public void onOk() {
                        if(!getAccount(MiAccount.class).isEmpty()){
                            listener.onQueryAccountOk(getAccount(MiAccount.class));
                            return;
                        }

                        if(!getAccount(MiGuestAccount.class).isEmpty()) {
                            listener.onQueryAccountOk(getAccount(MiGuestAccount.class));
                            return;
                        }

                        // When neither Mi account is logged in, the chooser registered for
                        // UserAccount starts an interactive login. QueryAccountListenerWrapper
                        // relays its outcome to the listener.
                        mLoginChooserRegistry.getFactory(UserAccount.class)
                                .build(new QueryAccountListenerWrapper(AccountManager.this, listener))
                                .start();
                    }

                    @Override
                    public void onNo() {
                        listener.onQueryAccountError(getAccount(UserAccount.class), null);
                    }
                }, "login_user", true);
            }
        });
    }

    public void queryAccount(final Class<? extends Account> accountClass, final QueryAccountListener listener) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mPrivacyManager.checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                    @Override
                    public void onOk() {
                        Account account = getAccount(accountClass);

                        // An account that is already logged in is returned directly, without
                        // starting any login UI.
                        if(!account.isEmpty()) {
                            listener.onQueryAccountOk(account);
                            return;
                        }

                        PersonalAccount personalAccount = getAccount(PersonalAccount.class);
                        // Auto-login is switched off as soon as an explicit login is started
                        // through this query.
                        if (DkApp.get().getAutoLogin()) {
                            DkApp.get().setAutoLogin(false);
                        }
                        // The personal account's proxy is reset before the chooser registered for
                        // the requested class starts the login.
                        personalAccount.resetProxyAccount();
                        mLoginChooserRegistry.getFactory(accountClass)
                                .build(new QueryAccountListenerWrapper(AccountManager.this, listener))
                                .start();
                    }

                    @Override
                    public void onNo() {
                        listener.onQueryAccountError(getAccount(accountClass), null);
                    }
                }, "login", true);
            }
        });
    }

    public void onWxLoginResponse(SendAuth.Resp response) {
        // The response is always applied to the MiGuestAccount instance, which is the account that
        // notifyAccountMerged records as WX_LOGIN.
        mLoginService.onWxLoginResponse(getAccount(MiGuestAccount.class), response);
    }

    /**
     * 重新登录当前Account
     * @param accountUuid account uuid
     * @param listener listener
     */
    public void reloginAccount(String accountUuid, final Account.LoginListener listener) {
        // Defaults to a foreground relogin, which requires a live top activity.
        reloginAccount(accountUuid, listener, false);
    }

    public void reloginAccount(final String accountUuid, final Account.LoginListener listener, final boolean background) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                final PersonalAccount account = getAccount(PersonalAccount.class);
                // Foreground relogin needs a live top activity.
                if (!background && (DkApp.get().getTopActivity() == null ||
                        DkApp.get().getTopActivity().isFinishing())) {
                    listener.onLoginError(account, "");
                    return;
                }

                // Fails when nothing is logged in or the uuid differs from the current account's.
                // A relogin request for a stale account id therefore only reports an error.
                if(account.isEmpty()) {
                    listener.onLoginError(account, "");
                    return;
                }

                if(!account.getAccountUuid().equals(accountUuid)) {
                    listener.onLoginError(account, "");
                    return;
                }

                // Wraps the caller's listener so that a successful relogin also runs
                // notifyAccountMerged, which sets the last login type, clears unmerged data and
                // refreshes the token. It does not run the full listener broadcast.
                final Account.LoginListener loginListener = new Account.LoginListener() {
                    @Override
                    public void onLoginOk(Account account) {
                        notifyAccountMerged(account);
                        listener.onLoginOk(account);
                    }

                    @Override
                    public void onLoginError(Account account, String error) {
                        listener.onLoginError(account, error);
                    }
                };

                // For XIAO_MI, the MiAccount is first resolved through queryAccount. Login then
                // goes through the system account only if visibility is confirmed and the account
                // is a system one. Denied visibility always falls back to local login.
                if(AccountType.XIAO_MI.equals(account.getAccountType())) {
                    queryAccount(MiAccount.class, new QueryAccountListener() {
                        @Override
                        public void onQueryAccountOk(final Account account) {
                            MiSdkManager
                                    .get(DkApp.get())
                                    .checkAccountVisibility(new OnAccountVisibilityChecked() {
                                        @Override
                                        public void onVisibilityConfirmed() {
                                            if(((MiAccount)account).isSystemMiAccount()) {
                                                mLoginService.loginSystemMiAccount(loginListener);
                                            } else {
                                                mLoginService.loginLocalMiAccount(loginListener, background);
                                            }
                                        }

                                        @Override
                                        public void onVisibilityDenied() {
                                            mLoginService.loginLocalMiAccount(loginListener, background);
                                        }
                                    });
                        }

                        @Override
                        public void onQueryAccountError(Account account, String message) {
                            listener.onLoginError(account, message);
                        }
                    });
                    return;
                }

                // A guest account is logged in again directly, with no visibility check.
                if(AccountType.XIAOMI_GUEST.equals(account.getAccountType())) {
                    mLoginService.loginMiGuestAccount(loginListener);
                    return;
                }

                // Any other type, for example ANONYMOUS, cannot be logged in again and is reported
                // as an error with an empty message.
                listener.onLoginError(account, "");
            }
        });
    }

    public synchronized boolean hasAccount(Class<? extends Account> classType) {
        // Relies on getAccount building the account lazily, so this call may create and load it.
        return !getAccount(classType).isEmpty();
    }

    public synchronized boolean hasUserAccount(){
        PersonalAccount account = getAccount(PersonalAccount.class);
        return account.hasUserAccount();
    }

    // 优先返回小米游客账号，为空时返回小米账号
    public synchronized UserAccount getUserAccount() {
        // If both accounts are empty, the empty MiAccount is returned.
        UserAccount account = getAccount(MiGuestAccount.class);
        if (account.isEmpty()) {
            return getAccount(MiAccount.class);
        }
        return account;
    }

    /**
     * Builds each account on its first request: the registered factory creates it with
     * mAccountContext, and it is loaded from the database. The result is cached under the
     * requested class, so repeated calls return the same instance until onPrivacyAgreed clears the
     * map.
     */
    public synchronized <T extends Account> T getAccount(@NonNull Class<T> classType) {
        Account account = mAccountMap.get(classType);
        if (account != null) {
            return (T)account;
        }

        // If building or loading throws, the exception is printed and the value assigned so far is
        // still cached and returned.
        try {
            AccountFactory<?> factory = mAccountFactoryRegistry.getFactory(classType);
            account = factory.build(mAccountContext);
            account.initFromDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAccountMap.put(classType, account);
        return (T)account;
    }

    public void listLoginMethods(final ParamRunnable<List<String>> resultCallback) {
        // Both visibility outcomes produce the same list. The check only delays the callback until
        // checkAccountVisibility answers.
        MiSdkManager.get(mContext).checkAccountVisibility(new OnAccountVisibilityChecked() {
            @Override
            public void onVisibilityConfirmed() {
                resultCallback.run(listLoginMethods());
            }

            @Override
            public void onVisibilityDenied() {
                resultCallback.run(listLoginMethods());
            }
        });
    }

    /**
     * 列出该设备支持的登录方式
     */
    public List<String> listLoginMethods() {
        // Examples: if the system account is usable and present, the list is [MI_SYSTEM,
        // MI_LOCAL]; if usable but absent, [MI_SYSTEM]; if not usable, [MI_LOCAL]. WX_LOGIN is
        // appended in each case when Weixin is installed.
        List<String> methods = new LinkedList<>();

        if (MiSdkManager.get(mContext).canUseSystemAccount()) {
            methods.add(MI_SYSTEM_LOGIN);

            if (MiSdkManager.get(mContext).hasSystemAccount()) {
                methods.add(MI_LOCAL_LOGIN);
            }
        } else {
            methods.add(MI_LOCAL_LOGIN);
        }


        if (new WeixinFactory().build(PrivacyManager.get()).isWeiXinInstalled(mContext)) {
            methods.add(WX_LOGIN);
        }

        return methods;
    }

    public synchronized LoginAccountInfo newLoginAccountInfo() {

        // Builds a snapshot from the current PersonalAccount whether or not it is empty, unlike
        // getLoginAccountInfo, which first checks permission.
        return new LoginAccountInfo(getAccount(PersonalAccount.class));
    }

    public void notifyAccountLoginOk(final Account account) {
        // Should request permission before login success notification.
        if (!IndispensablePermission.get().isGranted()) {
            IndispensablePermission.get().subscribe(this);
        }

        doNotifyAccountLoginOk(account);

        // The reward toast runs on the main thread. A valid reward task shows its coin count, the
        // task is then cleared either way, and any throwable is swallowed so that it cannot
        // disturb the login.
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    DkUserPrivilegeManager.LoginRewardTask task = DkUserPrivilegeManager.get().getLoginRewardTask();
                    if (null != task && task.isValid()){
                        Toast.makeText(mContext,
                                mContext.getString(R.string.general__login_reward__granted, "" + task.getRewardCoinCount()), Toast.LENGTH_SHORT).show();
                    }
                    DkUserPrivilegeManager.get().clearLoginRewardTask();
                } catch (Throwable ignore) {}
            }
        });
    }

    /**
     * Works in two passes: every listener gets the top half before any listener gets the bottom
     * half. Bottom-half handlers can therefore rely on all top-half work having run.
     */
    private void doNotifyAccountLoginOk(Account account) {
        notifyAccountMerged(account);

        for(AccountListener listener: mListenerList) {
            listener.onAccountLoginedTopHalf(account);
        }

        for(AccountListener listener: mListenerList) {
            listener.onAccountLoginedBottomHalf(account);
        }
    }

    private void notifyAccountMerged(Account account) {
        // Only UserAccount instances carry unmerged data and a login type, so every other account
        // is ignored.
        if(!(account instanceof UserAccount)) {
            return;
        }
        UserAccount ua = (UserAccount)account;
        // Pending unmerged data is announced and then cleared, so a merge is announced only once.
        if(ua.getUnmergedAccount() != null) {
            ua.notifyMergedOk();

            ua.clearUnmergedData();
        }

        // Records the type for getLastLoginType. Types other than these two leave the stored value
        // unchanged, but the token is still refreshed below.
        if(account.getAccountType().equals(AccountType.XIAO_MI)) {
            setLastLoginType(MI_LOCAL_LOGIN);
        } else if(account.getAccountType().equals(AccountType.XIAOMI_GUEST)) {
            setLastLoginType(WX_LOGIN);
        }

        QingtingManager.refreshToken();
    }

    /**
     * Guest first, then Mi account. Null means neither account holds unmerged data.
     */
    public UnmergedData getUnmergedAccount(){

        MiGuestAccount miGuestAccount = getAccount(MiGuestAccount.class);
        MiAccount miAccount = getAccount(MiAccount.class);

        if(miGuestAccount != null && miGuestAccount.getUnmergedAccount() != null)
            return miGuestAccount.getUnmergedAccount();

        if(miAccount != null && miAccount.getUnmergedAccount() != null)
            return miAccount.getUnmergedAccount();

        return null;
    }

    /**
     * Uses the same priority as getUserAccount, where a non-empty guest account wins. Each account
     * type keeps its user in a differently shaped detail object.
     */
    public User getMiUser() {
        MiGuestAccount miGuestAccount = getAccount(MiGuestAccount.class);
        MiAccount miAccount = getAccount(MiAccount.class);

        if (miGuestAccount != null && !miGuestAccount.isEmpty()) {
            MiGuestAccountDetail miGuestAccountDetail = miGuestAccount.getAccountDetail();
            return miGuestAccountDetail.getUser();
        }

        if (miAccount != null && !miAccount.isEmpty()) {
            MiAccountDetail miAccountDetail = miAccount.getAccountDetail();
            return miAccountDetail.mUserInfo.mUser;
        }
        return null;
    }

    private void notifyAccountLogoffOk(Account account) {
        // Listeners learn of the logoff first. After that, a non-empty anonymous account is
        // announced through the full login path, including the permission check and the reward
        // toast.
        for(AccountListener listener: mListenerList) {
            listener.onAccountLogoff(account);
        }

        // Fall back to the anonymous account after logoff.
        AnonymousAccount anms = getAccount(AnonymousAccount.class);
        if (anms != null && !anms.isEmpty()) {
            AccountManager.get().notifyAccountLoginOk(anms);
        }

        QingtingManager.logoff();
    }

    private void notifyAccountDetailChanged(Account account) {
        for(AccountListener listener: mListenerList) {
            listener.onAccountDetailChanged(account);
        }
    }

    @Override
    public String getImeiMd5() {
        // The value is computed once from the anonymous account's uuid. The group index is parsed
        // from its last character as hex; for example, a uuid ending in 'b' gives 11.
        if (mImeiMd5 == null) {
            AnonymousAccount anonymousAccount = getAccount(AnonymousAccount.class);
            if(anonymousAccount != null) {
                mImeiMd5 = anonymousAccount.getAccountUuid();
                try {
                    // An empty or non-hex last character throws here, is ignored, and leaves the
                    // index at its earlier value.
                    mImeiGroupIndex = Integer.valueOf("" + mImeiMd5.charAt(mImeiMd5.length() - 1), 16);
                } catch (Throwable thr) {
                    // do nothing
                }
            }
        }
        return mImeiMd5;
    }

    @Override
    public BaseAccount getAccount() {
        return getAccount(PersonalAccount.class);
    }

    public int getImeiGroupIndex() {
        // Calls getImeiMd5 first so that mImeiGroupIndex is filled in before it is read.
        getImeiMd5();
        return mImeiGroupIndex;
    }

    public Set<String> getDeviceIdSet() {
        AnonymousAccount anonymousAccount = getAccount(AnonymousAccount.class);
        if(anonymousAccount != null) {
            return anonymousAccount.getDeviceIdSet();
        }
        // Returns an empty set when no anonymous account could be built.
        return new HashSet<>();
    }

    public String getEncryptedImeiMd5(long salt) {
        String imeiMd5 = getImeiMd5();
        return getEncryptedImeiMd5(imeiMd5, salt);
    }

    /**
     * Example with salt 42: the source "<imeiMd5>,42" is AES-encrypted, keyed by the md5 of the
     * text "42".
     */
    public String getEncryptedImeiMd5(String imeiMd5, long salt) {
        String source = imeiMd5 + "," + salt;

        byte[] aes = null;
        try {
            aes = Aes.encrypt(source, DigestUtils.sum(salt + "", "md5"), "\0");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The AES output is RSA-encrypted with this embedded public key. The Base64 result
            // then has '+', '/' and '=' replaced by '-', '_' and '.', which makes it URL-safe. If
            // RSA or encoding throws, null is returned.
            byte[] rsa = Rsa.encrypt(aes, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC3zZXpKHRozglEzZrGhEo7pM9DikA51k6vXnsj3zYb4KzyJ9AixQuumn+FlrtYuBKuBAErK10YqNHTPkNDc0ErACnwv43rP37fOETsEiSB5vjMt7VOIP0WJsmkRWFlbvyD3yuM7KId5wEUsknVwZ278/l1fGHl8n97YSyNUyh9dQIDAQAB");
            return Base64.encodeToString(rsa, Base64.NO_WRAP).replace("+", "-").replace("/", "_").replace("=", ".");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty string when no login has been recorded. Only notifyAccountMerged writes
     * this value.
     */
    public String getLastLoginType() {
        return ReaderEnv.get().getPrefString(BaseEnv.PrivatePref.PERSONAL,
                "last_login_type_pref", "");
    }

    private void setLastLoginType(String type) {
        ReaderEnv.get().setPrefString(BaseEnv.PrivatePref.PERSONAL,
                "last_login_type_pref", type);
    }

    /*////////系统账号登录///////*/
    public synchronized void loginSystemMiAccount(final Account.LoginListener listener) {
        mLoginService.loginSystemMiAccount(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        });
    }

    /*////////////小米账号登录///////////////////*/
    public synchronized void loginLocalMiAccount(final Account.LoginListener listener) {
        // Local login started here always runs in the foreground (background false), unlike the
        // relogin path.
        mLoginService.loginLocalMiAccount(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        }, false);
    }

    /*自动登录*/
    public synchronized void autoLogin(final Account.LoginListener listener) {
        // Delegates to LoginService, which chooses the method. Success still broadcasts and
        // reports the login like every explicit login does.
        mLoginService.autoLogin(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        });
    }

    /*////////////////小米游客账号登录///////////////////*/
    public synchronized void loginMiGuestAccount(final Account.LoginListener listener) {
        mLoginService.loginMiGuestAccount(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        });
    }

    /**
     * QR image results are forwarded as they are; only login completion triggers the broadcast and
     * the report.
     */
    public synchronized void loginWxQRCodeAccount(final Account.QRCodeLoginListener listener) {
        mLoginService.loginWxQRCodeAccount(new Account.QRCodeLoginListener() {
            @Override
            public void onQueryQRCodeOk(Bitmap image) {
                if (listener == null) {
                    return;
                }

                listener.onQueryQRCodeOk(image);
            }

            @Override
            public void onQueryQRCodeError(int errorId, String message) {
                if (listener == null) {
                    return;
                }

                listener.onQueryQRCodeError(errorId, message);
            }

            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        });
    }

    /**
     * 取消微信登录二维码
     */
    public void loginWxQRCodeAccountCancel() {
        // Delegates to LoginService; no listener is called from here.
        mLoginService.loginWxQRCodeAccountCancel();
    }

    /**
     * tokenFetcher is passed through unchanged; this wrapper only adds the broadcast and the
     * report on success.
     */
    public synchronized void loginMiQRCodeAccount(final Account.LoginListener listener, TokenFetcher tokenFetcher) {
        mLoginService.loginMiQRCodeAccount(new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        }, tokenFetcher);
    }

    public void loginMiQRCodeAccountCancel() {
        mLoginService.loginMiQRCodeAccountCancel();
    }

    /**
     * Same wrapping as the other entry points, with tokenFetcher supplied first.
     */
    public synchronized void loginMiAccountByPassword(TokenFetcher tokenFetcher, final Account.LoginListener listener) {
        mLoginService.loginMiAccountByPassword(tokenFetcher, new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        });
    }

    /**
     * The phone and ticket go to LoginService together with callback, which is passed through
     * without wrapping.
     */
    public synchronized void loginMiAccountByPhoneTicket(String phone, String ticket, final Account.LoginListener listener, PhoneTicketLoginCallback callback) {
        mLoginService.loginMiAccountByPhoneTicket(phone, ticket, new Account.LoginListener() {
            @Override
            public void onLoginOk(Account account) {
                notifyAccountLoginOk(account);
                reportLogin(account);

                if (listener == null) {
                    return;
                }

                listener.onLoginOk(account);
            }

            @Override
            public void onLoginError(Account account, String status) {
                if (listener == null) {
                    return;
                }

                listener.onLoginError(account, status);
            }
        }, callback );
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // When the last managed activity is destroyed, LoginService is told that the login for the
        // PersonalAccount failed, with an empty message.
        if(DkApp.get().getTopManagedActivity() ==null) {
            mLoginService.onLoginError(getAccount(PersonalAccount.class),"");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    public LoginAccountInfo getLoginAccountInfo() {
        // Without the indispensable permission the info is built with null, so no account is
        // exposed.
        return new LoginAccountInfo(IndispensablePermission.get().isGranted() ?
                getAccount(PersonalAccount.class) : null);
    }

    @Override
    public String getDeviceIdSetString() {
        // Joins the device ids with commas; an empty set gives an empty string.
        return TextUtils.join(",", getDeviceIdSet());
    }

    @Override
    public boolean hitGreyScale() {
        return false;
    }

    public boolean isAnonymousAccountLogged() {
        // True only when the PersonalAccount is non-empty and reports ANONYMOUS.
        AccountType accountType = getCurrentAccountType();
        return accountType == AccountType.ANONYMOUS;
    }

    @Override
    public void onSuccess() {
        // Runs after permission is granted following an earlier login notification. It re-runs the
        // listener broadcast for the PersonalAccount, without the permission check or the reward
        // toast.
        doNotifyAccountLoginOk(getAccount(PersonalAccount.class));
    }

    @Override
    public void onFail() {
        // do nothing
    }

    /**
     * Reports the login without waiting for the result: it opens a web session, and both success
     * and failure are ignored.
     */
    private void reportLogin(final Account account) {
        WebSession webSession = new WebSession(DkSessionConfig.VALUE) {
            @Override
            protected void onSessionTry() throws Exception {
                // The login info is built from the account just logged in, not from the current
                // PersonalAccount.
                DkTaskService service = new DkTaskService(this, new LoginAccountInfo(account));
                service.reportLogin();
            }

            @Override
            protected void onSessionSucceeded() {

            }

            @Override
            protected void onSessionFailed() {

            }
        };

        webSession.open();
    }

}
