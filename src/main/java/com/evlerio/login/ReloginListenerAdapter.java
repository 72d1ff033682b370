/*
 * Delivers the outcome of a relogin across a ResultReceiver. Proxy turns ReloginListener calls
 * into result codes 17 or 18 with a Bundle. onReceiveResult decodes that Bundle and calls the
 * listener on the handler's thread. Result codes other than these two are ignored.
 */
package com.evlerio.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.evlerio.reader.services.LoginAccountInfo;

public class ReloginListenerAdapter extends ResultReceiver {
    private static final int CODE_onLoginOk = 17;
    private static final int CODE_onLoginError = 18;
    private final ReloginListener mListener;

    public ReloginListenerAdapter(Handler handler, ReloginListener listener) {
        super(handler);
        mListener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
            case CODE_onLoginOk: {
                // Rebuilds the account info from the Bundle that Proxy filled using
                // info.assemble(), so both sides rely on LoginAccountInfo's own Bundle layout.
                final LoginAccountInfo info = new LoginAccountInfo(resultData);
                mListener.onLoginOk(info);
                break;
            }
            case CODE_onLoginError: {
                mListener.onLoginError(resultData.getInt("code"), resultData.getString("message"));
                break;
            }
        }
    }

    public static class Proxy implements ReloginListener {
        private final ResultReceiver mRemote;

        public Proxy(ResultReceiver remote) {
            mRemote = remote;
        }

        @Override
        public void onLoginOk(LoginAccountInfo info) {
            // Error details instead go in a Bundle under the "code" and "message" keys, which
            // onReceiveResult reads back for code 18.
            mRemote.send(CODE_onLoginOk, info.assemble());
        }

        @Override
        public void onLoginError(int errorCode, String msg) {
            final Bundle bundle = new Bundle(2);
            bundle.putInt("code", errorCode);
            bundle.putString("message", msg);

            mRemote.send(CODE_onLoginError, bundle);
        }
    }
}
