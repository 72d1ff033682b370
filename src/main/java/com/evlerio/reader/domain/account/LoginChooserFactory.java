/*
 * Builds a login chooser of type T that reports results to the given listener.
 */
package com.evlerio.reader.domain.account;

public interface LoginChooserFactory<T extends LoginChooser> {
    T build(Account.LoginListener listener);
}
