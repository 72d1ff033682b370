/*
 * Abstract base for the account manager, exposing a static singleton and the account, listener and
 * device-id queries that subclasses must supply. get returns whatever a subclass stored in
 * mSingleton, and null until then. getUserAccountId and getImeiMd5 default to empty strings.
 */
package com.evlerio.reader.domain.account;

import android.content.Context;

import com.evlerio.core.sys.ThreadSafe;

public abstract class BaseAccountManager implements ThreadSafe {

    protected final Context mContext;
    protected static BaseAccountManager mSingleton;

    protected BaseAccountManager(Context context) {
        mContext = context;
    }

    public static BaseAccountManager get() {
        return mSingleton;
    }

    abstract public boolean hitGreyScale();

    abstract public String getDeviceIdSetString();

    public String getUserAccountId() {
        return "";
    }

    abstract public BaseAccount getAccount();

    abstract public void addAccountListener(AccountListener listener);

    abstract public void removeAccountListener(AccountListener listener);

    public String getImeiMd5() {
        return "";
    }
}
