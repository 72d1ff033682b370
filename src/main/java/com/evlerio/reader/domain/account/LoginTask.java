/*
 * Defines start, which begins one login attempt for an account of type T.
 */
package com.evlerio.reader.domain.account;

public interface LoginTask<T extends Account> {
    public void start();
}
