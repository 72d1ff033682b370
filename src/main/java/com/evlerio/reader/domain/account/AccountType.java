package com.evlerio.reader.domain.account;

/**
 * Kinds of account. The ordinal crosses the process boundary (LoginAccountInfo.mAccountType), so
 * the declaration order must stay.
 */
public enum AccountType {
    NONE,
    ANONYMOUS,
    XIAO_MI,
    XIAOMI_GUEST
}
