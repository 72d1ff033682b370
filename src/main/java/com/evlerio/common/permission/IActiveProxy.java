package com.evlerio.common.permission;

/**
 * Hands out the object calls are passed on to now (null when there is none).
 */
public interface IActiveProxy<T> {
    T getActiveProxyInstance();
}
