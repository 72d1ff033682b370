package com.norlatix.common.base;

/**
 * Something that adds behaviour to a screen.
 */
public interface Decorator {
}
