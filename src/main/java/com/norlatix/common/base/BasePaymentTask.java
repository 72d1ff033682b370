package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;

/**
 * A request to the payment service. Billing is not rebuilt on this host: there is no payment
 * service to reach, so every request ends with a network error and nothing is paid.
 */
public abstract class BasePaymentTask<Progress, TaskResult extends BasePaymentTask.Result>
        extends TaskManager.Task<Progress, TaskResult> {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_NETWORK = 3;

    /**
     * What a payment request ended with: an error code (0 for success) and its description.
     */
    public static class Result {
        public int mErrorCode = ERROR_NONE;
        public String mErrorDesc = "";

        public boolean isSuccess() {
            return mErrorCode == ERROR_NONE;
        }
    }

    protected final Context mContext;
    protected final Session mSession;
    private final Class<TaskResult> mResultClass;

    public BasePaymentTask(Context context, Session session, Class<TaskResult> resultClass) {
        mContext = context;
        mSession = session;
        mResultClass = resultClass;
    }

    /**
     * Adds the task's own parameters to the request.
     */
    protected void onHandleParameters(SortedParameter parameter) {
    }

    @Override
    protected TaskResult doInBackground(SortedParameter parameter) {
        SortedParameter params = parameter == null ? new SortedParameter() : parameter;
        onHandleParameters(params);
        TaskResult result;
        try {
            result = mResultClass.newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException("cannot make " + mResultClass, e);
        }
        result.mErrorCode = ERROR_NETWORK;
        result.mErrorDesc = "payment service unavailable";
        return result;
    }
}
