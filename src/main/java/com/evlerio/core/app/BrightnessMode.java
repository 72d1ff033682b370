package com.evlerio.core.app;

/**
 * Where the screen brightness comes from: the system setting, or set by hand in the app.
 */
public enum BrightnessMode {
    SYSTEM,
    MANUAL
}
