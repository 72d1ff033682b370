// Stand-in for the Alipay SDK's PayTask. Billing is not rebuilt: every payment ends unpaid
// (status 6001, cancelled). Only a test's own call to setNextResult may set another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public static final String UNPAID_RESULT = "resultStatus={6001};memo={payment not completed};result={success=\"false\"}";
    private static volatile String sNextResult = null;

    public PayTask(Activity activity) {
    }

    /**
     * For tests: the answer of the next pay call (then back to unpaid).
     */
    public static void setNextResult(String result) {
        sNextResult = result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        String result = sNextResult;
        sNextResult = null;
        return result != null ? result : UNPAID_RESULT;
    }
}
