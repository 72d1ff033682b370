package com.evlerio.core.app;

/**
 * Marks a class that has one instance per process, usually kept in a {@link SingletonWrapper}.
 */
public interface Singleton {
}
