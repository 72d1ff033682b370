package com.evlerio.reader.common.ui;

import com.evlerio.core.sys.Optional;

/**
 * A screen that has a say in the system bars while it shows: it sets a value into the Optional
 * it is given, or leaves it unset to keep what the others chose.
 */
public interface SystemUiConditioner {
    /**
     * Sets true for dark status bar icons, false for light ones.
     */
    default void chooseStatusBarStyle(Optional<Boolean> darkStyle) {
    }

    default void chooseNavigationBarMode(Optional<SystemUiMode> mode) {
    }

    default void chooseNavigationBarColor(Optional<Integer> color) {
    }
}
