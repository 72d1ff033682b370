/*
 * Maps a service error code and message to a DkAccountServiceException.
 */
package com.evlerio.home.domain.account;

import com.evlerio.home.domain.account.exception.DkAccountServiceException;

public interface ErrorConvert {

    DkAccountServiceException convertToException(int errorCode, String errorMsg);
}
