package com.evlerio.core.diagnostic;

/**
 * How serious a logged line is.
 */
public enum LogLevel {
    INFO,
    EVENT,
    WARNING,
    ERROR,
    DISASTER
}
