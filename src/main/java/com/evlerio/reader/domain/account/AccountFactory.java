/*
 * Builds one account type from an AccountContext; one factory per type.
 */
package com.evlerio.reader.domain.account;

public interface AccountFactory<T extends Account> {
    T build(AccountContext context);//对应account的构造方法
}
