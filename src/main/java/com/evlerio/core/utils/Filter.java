package com.evlerio.core.utils;

/**
 * Chooses items: true keeps the item.
 */
public interface Filter<T> {
    boolean filter(T item);
}
