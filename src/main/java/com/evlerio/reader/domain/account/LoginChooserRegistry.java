/*
 * Maps account classes to the factories that build their login chooser. The constructor picks one
 * of two sets: an e-ink set, where every account class uses EinkLoginChooser, or a standard set
 * with a chooser per account type. Callers then look up a factory by account class.
 */
package com.evlerio.reader.domain.account;

import com.evlerio.reader.ReaderEnv;

import java.util.HashMap;

public class LoginChooserRegistry {

    /**
     * Raw types mean getFactory casts unchecked, so a caller's T must match what the stored
     * factory builds.
     */
    private final HashMap<Class, LoginChooserFactory> mLoginChooserHashMap = new HashMap<>();

    public LoginChooserRegistry() {
        // Read once at construction, so an existing registry keeps the mode it was built in.
        if (ReaderEnv.get().forEInk()) {
            register(MiAccount.class, new EinkLoginChooser.Factory());
            register(MiGuestAccount.class, new EinkLoginChooser.Factory());
            register(UserAccount.class, new EinkLoginChooser.Factory());
            register(PersonalAccount.class, new EinkLoginChooser.Factory());
        } else {
            register(MiAccount.class, new MiLoginChooser.Factory());
            register(MiGuestAccount.class, new MiGuestChooser.Factory());
            register(UserAccount.class, new TotalLoginChooser.Factory());
            register(PersonalAccount.class, new TotalLoginChooser.Factory());
        }
    }

    public <T extends LoginChooser> LoginChooserFactory<T> getFactory(Class<? extends Account> clazz) {
        // Lookup is by exact class. An unregistered class, including a subclass of a registered
        // one, falls back to the PersonalAccount factory, which is TotalLoginChooser outside e-ink
        // mode.
        return mLoginChooserHashMap.containsKey(clazz) ?
                mLoginChooserHashMap.get(clazz) : mLoginChooserHashMap.get(PersonalAccount.class);
    }

    private void register(Class clazz, LoginChooserFactory loginChooserFactory) {
        mLoginChooserHashMap.put(clazz, loginChooserFactory);
    }
}
