package com.norlatix.common.base;

/**
 * A screen that shows errors.
 */
public interface IHandleError {
    void handleError(int errorCode, String errorMessage, Throwable throwable);
}
