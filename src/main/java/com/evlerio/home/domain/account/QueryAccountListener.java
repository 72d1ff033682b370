/*
 * Receives the result of an account query: parsed account info or an error message.
 */
package com.evlerio.home.domain.account;

import com.evlerio.reader.services.LoginAccountInfo;

public interface QueryAccountListener {
    void onQueryAccountOk(LoginAccountInfo loginAccountInfo);
    void onQueryAccountError(String errorMsg);
}
