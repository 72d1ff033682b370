/*
 * Supplies the response adapter and the error converter that a login flow uses.
 */
package com.evlerio.home.domain.account;

import com.evlerio.login.ResultResponseAdapter;

public interface LoginFactory {
    ResultResponseAdapter createResponse();
    ErrorConvert createErrorConvert();
}
