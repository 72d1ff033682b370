/*
 * A callback pair: a typed result on success, or a bare failure.
 */
package com.evlerio.reader.ui.personal.account;

public interface PassportHybridResponse<T> {
    public void onSuccess(T t);
    public void onFailure();
}
