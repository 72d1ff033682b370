/*
 * One step of a login state machine; next() performs that step.
 */
package com.evlerio.reader.domain.account.login;

public interface LoginProcessState {
    void next();
}
