/*
 * Defines the single start entry point that launches an account type's login flow.
 */
package com.evlerio.reader.domain.account;

public interface LoginChooser {
    void start();
}
