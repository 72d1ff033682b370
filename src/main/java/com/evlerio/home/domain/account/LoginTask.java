/*
 * Minimal contract for a login operation that can be started and cancelled.
 */
package com.evlerio.home.domain.account;

public interface LoginTask {

    void start();

    void cancel();
}
