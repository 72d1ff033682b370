/*
 * Extends the generic login job with the extra Mi account steps and a service token that steps
 * store and read through the job.
 */
package com.evlerio.reader.domain.account.login;

public interface LoginMiAccountJob extends LoginJob{
    LoginProcessState getQueryServiceTokenState();
    void setServiceToken(String serviceToken);
    String getServiceToken();
    LoginProcessState getQueryDkTokenState();
    LoginProcessState getAddMiAccountState();
    LoginProcessState getGetAuthTokenState();
}
