package com.evlerio.reader.domain.account;

/**
 * What an account shows of itself: its alias and its signature.
 */
public interface AccountDetail {
    String getAliasName();

    String getSignature();
}
