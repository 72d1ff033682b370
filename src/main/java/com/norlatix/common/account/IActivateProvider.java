/*
 * Declares one method that returns a phone string for a context and a subscription id.
 */
package com.norlatix.common.account;

import android.content.Context;

public interface IActivateProvider {
    String getActivePhone(Context context, int subscriptionId);
}
