// Stand-in for the DangDang reader SDK: its network command callbacks.
package com.dangdang.zframework.network.command;

public interface OnCommandListener<T> {
    /** The outcome of a request: its result object and an error text. */
    class NetResult {
        private Object mResult;
        private String mErrorMessage = "";

        public void setResult(Object result) {
            mResult = result;
        }

        public Object getResult() {
            return mResult;
        }

        public void setErrorMessage(String message) {
            mErrorMessage = message;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    void onSuccess(T result, NetResult netResult);

    void onFailed(NetResult netResult);
}
