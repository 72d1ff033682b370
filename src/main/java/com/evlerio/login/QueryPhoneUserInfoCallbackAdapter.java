/*
 * Carries the three outcomes of a phone-number lookup across a ResultReceiver. On the sending
 * side, Proxy wraps the remote receiver and turns each QueryPhoneUserInfoCallback call into a
 * result code plus a two-entry Bundle. On the receiving side, onReceiveResult reads that Bundle
 * back and calls the wrapped callback on the receiver's handler. The generic success and failure
 * codes of the parent class still go through the same receiver.
 */
package com.evlerio.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * queryPhoneUserInfo返回处理。
 */
public class QueryPhoneUserInfoCallbackAdapter extends ResultResponseAdapter {
    private final QueryPhoneUserInfoCallback mWrapper;
    /**
     * These codes differ from the parent's 273 and 274, so the parent switch ignores them and only
     * this class acts on them.
     */
    private static final int CODE_onLoginDirectly = 321;
    private static final int CODE_onRegister = 322;
    private static final int CODE_onChooseLoginOrRegister = 323;

    public QueryPhoneUserInfoCallbackAdapter(Handler handler, QueryPhoneUserInfoCallback mWrapper) {
        super(handler);
        this.mWrapper = mWrapper;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The parent handles its own success and failure codes first. Codes it does not know fall
        // through to the switch below, and any code matched by neither is dropped.
        super.onReceiveResult(resultCode, resultData);
        switch (resultCode) {
            case CODE_onLoginDirectly: {
                mWrapper.onLoginDirectly(resultData.getString("phone"), resultData.getString("token"));
                break;
            }

            case CODE_onRegister: {
                // The ticket travels under the "token" key, because assemble stores every second
                // argument under that key.
                mWrapper.onRegister(resultData.getString("phone"), resultData.getString("token"));
                break;
            }

            case CODE_onChooseLoginOrRegister: {
                mWrapper.onChooseLoginOrRegister(resultData.getString("phone"), resultData.getString("token"));
                break;
            }
        }
    }

    public static class Proxy extends ResultResponseAdapter.Proxy implements QueryPhoneUserInfoCallback {

        public Proxy(ResultReceiver remote) {
            super(remote);
        }

        @Override
        public void onLoginDirectly(String phoneNum, String token) {
            getRemote().send(CODE_onLoginDirectly, assemble(phoneNum, token));
        }

        @Override
        public void onRegister(String phoneNum, String ticket) {
            getRemote().send(CODE_onRegister, assemble(phoneNum, ticket));
        }

        @Override
        public void onChooseLoginOrRegister(String phoneNum, String registerToken) {
            getRemote().send(CODE_onChooseLoginOrRegister, assemble(phoneNum, registerToken));
        }

        /**
         * Uses the same key pair for all three codes, so onReceiveResult decodes each case with
         * the same two reads.
         */
        private static Bundle assemble(String phoneNum, String accessToken) {
            final Bundle bundle = new Bundle(2);
            bundle.putString("phone", phoneNum);
            bundle.putString("token", accessToken);
            return bundle;
        }
    }
}
