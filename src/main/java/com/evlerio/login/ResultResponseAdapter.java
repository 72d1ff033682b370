/*
 * Sends generic success and failure results through a ResultReceiver. A caller passes a remote
 * receiver to Proxy, which sends code 273 with the data Bundle or code 274 with a code and
 * message. The local adapter then forwards these to whichever ResultResponse observer is set.
 * Subclasses add their own codes and reuse the same receiver through getRemote.
 */
package com.evlerio.login;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultResponseAdapter extends ResultReceiver {
    private static final int CODE_SUCCESS = 273;
    private static final int CODE_FAILURE = 274;
    private ResultResponse mObserver;

    public ResultResponseAdapter(Handler handler) {
        super(handler);
    }

    /**
     * Returns this so the observer can be set in the same expression that builds the adapter. It
     * can also be replaced, or cleared with null, later.
     */
    public ResultResponseAdapter setObserver(ResultResponse observer) {
        mObserver = observer;
        return this;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case CODE_SUCCESS: {
                // The field is read once into a local, so a concurrent setObserver(null) between
                // the check and the call cannot cause a null dereference. With no observer set,
                // the result is dropped.
                final ResultResponse observer = mObserver;
                if (null != observer) {
                    observer.onSuccess(resultData);
                }
                break;
            }
            case CODE_FAILURE: {
                final ResultResponse observer = mObserver;
                if (null != observer) {
                    observer.onFailure(resultData.getInt("code"), resultData.getString("message"));
                }
                break;
            }
        }
    }

    /**
     * 远程观测代理。
     */
    public static class Proxy implements ResultResponse {
        private final ResultReceiver mRemote;

        public Proxy(ResultReceiver remote) {
            mRemote = remote;
        }

        @Override
        public void onSuccess(Bundle data) {
            mRemote.send(CODE_SUCCESS, data);
        }

        @Override
        public void onFailure(int statusCode, String msg) {
            final Bundle bundle = new Bundle(2);
            bundle.putInt("code", statusCode);
            bundle.putString("message", msg);
            mRemote.send(CODE_FAILURE, bundle);
        }

        /**
         * Lets subclass proxies send their own result codes through the same remote receiver, next
         * to the success and failure codes.
         */
        public ResultReceiver getRemote() {
            return mRemote;
        }
    }
}
