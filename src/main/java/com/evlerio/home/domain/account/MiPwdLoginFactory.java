/*
 * Login factory whose response adapters all share one Handler, and whose error converter wraps the
 * code and message in a DkAccountServiceException unchanged.
 */
package com.evlerio.home.domain.account;

import android.os.Handler;

import com.evlerio.home.domain.account.exception.DkAccountServiceException;
import com.evlerio.login.ResultResponseAdapter;

public class MiPwdLoginFactory implements LoginFactory {
    private final Handler mMainHandler;

    public MiPwdLoginFactory() {
        // The no-argument Handler binds to the constructing thread's Looper, so constructing on a
        // thread without one throws a RuntimeException.
        mMainHandler = new Handler();
    }

    @Override
    public ResultResponseAdapter createResponse() {
        return new ResultResponseAdapter(mMainHandler);
    }

    @Override
    public ErrorConvert createErrorConvert() {
        return new MiPwdErrorConvert();
    }

    private class MiPwdErrorConvert implements ErrorConvert {
        @Override
        public DkAccountServiceException convertToException(int errorCode, String errorMsg) {
            return new DkAccountServiceException(errorCode, errorMsg);
        }
    }
}
