/*
 * Stands in for whichever concrete account is active, forwarding identity, cookies, details,
 * logoff and feature flags to a proxy. The proxy is chosen in priority order: the Mi account, then
 * the guest account, then, under extra conditions, the anonymous account, else none. It is cached
 * in mProxyAccount, resolved lazily by getProxyAccount, recomputed by resetProxyAccount (which
 * isEmpty and hasUserAccount call first), and replaced by setProxyAccount or after a successful
 * logoff. With no proxy, the getters return neutral values such as NONE, -1, "" or null.
 */
package com.evlerio.reader.domain.account;

import android.app.Activity;

import com.evlerio.reader.DkApp;
import com.evlerio.reader.common.misdk.MiSdkManager;
import com.evlerio.reader.domain.social.user.UserInfo;
import com.xiaomi.micloudsdk.request.Request;

import java.util.Map;

import org.json.JSONException;

/**
 * 通过代理的方式，用户选定使用何种账户进行登录
 */
public class PersonalAccount extends Account {

    /**
     * Null means nothing usable was found, so getProxyAccount tries to resolve it again on every
     * call while it stays null.
     */
    private Account mProxyAccount = null;

    // 小米账户
    private final MiAccount mMiAccount = mAccountContext.getAccount(MiAccount.class);

    // 小米游客
    private final MiGuestAccount mMiGuestAccount = mAccountContext.getAccount(MiGuestAccount.class);

    // 匿名账户
    private final AnonymousAccount mAnonymousAccount = mAccountContext.getAccount(AnonymousAccount.class);

    private PersonalAccount(AccountContext accountContext) {
        super(accountContext);
    }

    /**
     * Nothing is stored for this account itself; all of its state comes from the proxy.
     */
    @Override
    protected void initFromDatabase() {

    }

    @Override
    public AccountType getAccountType() {
        if (getProxyAccount() == null) {
            return AccountType.NONE;
        }
        return getProxyAccount().getAccountType();
    }

    @Override
    public long getAccountId() {
        if (getProxyAccount() == null) {
            return -1;
        }
        return getProxyAccount().getAccountId();
    }

    @Override
    public String getAccountUuid() {
        if (getProxyAccount() == null) {
            return "";
        }
        return getProxyAccount().getAccountUuid();
    }

    @Override
    public String getLoginName() {
        if (getProxyAccount() == null) {
            return "";
        }
        return getProxyAccount().getLoginName();
    }

    @Override
    public String getLoginToken() {
        if (getProxyAccount() == null) {
            return "";
        }
        return getProxyAccount().getLoginToken();
    }

    /**
     * Setting up and serializing tokens are no-ops here, because the credentials belong to the
     * proxy.
     */
    @Override
    protected void setupAccount(String token, String name, String id) {
    }

    @Override
    protected String getTokens() throws JSONException {
        return "";
    }

    @Override
    public AccountDetail getAccountDetail() {
        if (getProxyAccount() == null) {
            // With no proxy, callers get a detail whose alias and signature are empty strings
            // rather than null.
            return new AccountDetail() {
                @Override
                public String getAliasName() {
                    return "";
                }

                @Override
                public String getSignature() {
                    return "";
                }
            };
        }
        return getProxyAccount().getAccountDetail();
    }

    @Override
    public Map<String, String> getLoginCookie() {
        if (getProxyAccount() == null) {
            // Unlike the string getters, both cookie getters return null when there is no proxy,
            // so callers must handle null.
            return null;
        }
        return getProxyAccount().getLoginCookie();
    }

    @Override
    public Map<String, String> getJsLoginCookie() {
        if (getProxyAccount() == null) {
            return null;
        }
        return getProxyAccount().getJsLoginCookie();
    }

    @Override
    public void saveAccountChanges() {
        if (getProxyAccount() != null) {
            getProxyAccount().saveAccountChanges();
        }
    }

    @Override
    public void refreshAccountDetail(Activity activity, RefreshAccountDetailListener l) {
        // With no proxy, the refresh reports success immediately. Otherwise the wrapper reports
        // this PersonalAccount to l rather than the proxy.
        if (getProxyAccount() == null) {
            l.onRefreshAccountDetailOk(this);
            return;
        }
        getProxyAccount().refreshAccountDetail(activity, new RefreshAccountDetailListener() {
            @Override
            public void onRefreshAccountDetailOk(Account account) {
                l.onRefreshAccountDetailOk(PersonalAccount.this);
            }

            @Override
            public void onRefreshAccountDetailError(Account account, String error) {
                l.onRefreshAccountDetailError(PersonalAccount.this, error);
            }
        });
    }

    /**
     * Recomputes the proxy first, so the answer reflects the current account state. It is true
     * only for a non-empty Mi or guest proxy, so an anonymous proxy gives false.
     */
    public boolean hasUserAccount() {
        resetProxyAccount();
        return (mProxyAccount != null
                && (mProxyAccount.getAccountType().equals(AccountType.XIAO_MI)
                || mProxyAccount.getAccountType().equals(AccountType.XIAOMI_GUEST))
                && !mProxyAccount.isEmpty());
    }

    @Override
    public void logoff(LogoffListener l) {
        // The logoff is forwarded only when the proxy is a UserAccount; otherwise nothing happens
        // and l receives no callback.
        if (mProxyAccount instanceof UserAccount) {
            mProxyAccount.logoff(new LogoffListener() {
                @Override
                public void onLogoffOk(Account account) {
                    // 注销成功后视为匿名，仅重置mProxyAccount
                    mProxyAccount = mAnonymousAccount;
                    l.onLogoffOk(PersonalAccount.this);
                }

                @Override
                public void onLogoffError(Account account, String error) {
                    l.onLogoffError(PersonalAccount.this, error);
                }
            });
        }
    }

    @Override
    public Request.RequestEnv getMiCloudRequestEnv() {
        return getProxyAccount().getMiCloudRequestEnv();
    }

    /**
     * Returns the cached proxy and resolves it only while it is still null.
     */
    private Account getProxyAccount() {
        if (mProxyAccount != null) {
            return mProxyAccount;
        }
        resetProxyAccount();
        return mProxyAccount;
    }

    /**
     * Priority order: for example, if the Mi account is empty and the guest account is not, the
     * guest is chosen even when the anonymous account is also available.
     */
    public void resetProxyAccount() {
        if (!mMiAccount.isEmpty()) {
            mProxyAccount = mMiAccount;
            return;
        }

        if (!mMiGuestAccount.isEmpty()) {
            mProxyAccount = mMiGuestAccount;
            return;
        }

        // 限定了匿名账户的使用范围
        if (mAnonymousAccount != null && !mAnonymousAccount.isEmpty() &&
                (!DkApp.get().getAutoLogin() || !MiSdkManager.get(DkApp.get()).hasSystemAccount())) {
            // The anonymous account is used only when it exists and is non-empty, and either
            // auto-login is off or MiSdkManager reports no system account. With auto-login on and
            // a system account present, the proxy stays null.
            mProxyAccount = mAnonymousAccount;
            return;
        }
        // With no candidate, every delegating getter falls back to its neutral value.
        mProxyAccount = null;
    }

    /**
     * An explicit override lasts until the next resetProxyAccount, which isEmpty and
     * hasUserAccount trigger.
     */
    public void setProxyAccount(Account account) {
        mProxyAccount = account;
    }

    @Override
    public boolean isEmpty() {
        // Recomputes first, so an account that was emptied elsewhere is noticed here.
        resetProxyAccount();
        return getProxyAccount() == null || getProxyAccount().isEmpty();
    }

    @Override
    public boolean notes() {
        // Each feature flag is false when there is no proxy.
        return getProxyAccount() != null && getProxyAccount().notes();
    }

    @Override
    public boolean shoppingCart() {
        return getProxyAccount() != null && getProxyAccount().shoppingCart();
    }

    @Override
    public boolean cloudBookshelf() {
        return getProxyAccount() != null && getProxyAccount().cloudBookshelf();
    }

    @Override
    public boolean wish() {
        return getProxyAccount() != null && getProxyAccount().wish();
    }

    @Override
    public boolean bookList() {
        return getProxyAccount() != null && getProxyAccount().bookList();
    }

    @Override
    public boolean statistics() {
        return getProxyAccount() != null && getProxyAccount().statistics();
    }

    public UserInfo getUserInfo() {
        // User info exists only for UserAccount proxies; anonymous or no proxy yields null.
        if (getProxyAccount() instanceof UserAccount) {
            return ((UserAccount) getProxyAccount()).getUserInfo();
        }
        return null;
    }

    public static class Factory implements AccountFactory<PersonalAccount> {
        @Override
        public PersonalAccount build(AccountContext accountContext) {
            return new PersonalAccount(accountContext);
        }
    }
}
