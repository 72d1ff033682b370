/*
 * Contract for a login state machine: state getters, setState to switch state, init to start.
 */
package com.evlerio.reader.domain.account.login;

public interface LoginJob {

    LoginFailState getFailState();

    LoginSuccessState getSuccessState();

    LoginProcessState getMergeState();

    LoginProcessState getLoginState();

    void setState(LoginProcessState state);

    void init();

}
