/*
 * Builds a login task of type T for an account of type A, wired to the given listener.
 */
package com.evlerio.reader.domain.account;

public interface LoginTaskFactory<T extends LoginTask, A extends Account> {
    public T build(A account, Account.LoginListener loginListener);
}
