/*
 * Holds the login token that MiAccountService.login fills in on success.
 */
package com.evlerio.reader.domain.account.webservice;

public class MiAccountInfo {
    public String mLoginToken = null;
}
