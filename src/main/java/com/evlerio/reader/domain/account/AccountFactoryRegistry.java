/*
 * Maps each account class to the factory that builds it, so callers look up construction by class
 * instead of calling constructors. The MiAccount, MiGuestAccount and PersonalAccount factories are
 * registered when the registry is created. The AnonymousAccount factory is added only once privacy
 * has been agreed, either at once or later through the privacy callback.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.PrivacyManager;

import java.util.HashMap;

public class AccountFactoryRegistry implements PrivacyManager.PrivacyAgreedListener {
    private final HashMap<Class, AccountFactory> mClassAccountFactoryMap = new HashMap<>();
    //account工厂类，根据账号类型进行注册，每一种账号都有一个单独的factory将其构造形式封装。Account和Factory是绑定的。
    public AccountFactoryRegistry() {
        register(MiAccount.class, new MiAccount.Factory());
        register(MiGuestAccount.class, new MiGuestAccount.Factory());
        if (PrivacyManager.get().isPrivacyAgreed()) {
            register(AnonymousAccount.class, new AnonymousAccount.Factory());
        } else {
            PrivacyManager.get().addOnPrivacyAgreedListener(this);
        }
        register(PersonalAccount.class, new PersonalAccount.Factory());
    }

    /**
     * Returns null for a class with no registered factory, e.g. AnonymousAccount before agreement.
     */
    public <T extends Account> AccountFactory<T> getFactory(Class<T> accountCls) {
        return mClassAccountFactoryMap.get(accountCls);
    }

    private void register(Class accountCls,AccountFactory factory) {
        mClassAccountFactoryMap.put(accountCls, factory);
    }

    @Override
    public void onPrivacyAgreed() {
        register(AnonymousAccount.class, new AnonymousAccount.Factory());
    }
}
