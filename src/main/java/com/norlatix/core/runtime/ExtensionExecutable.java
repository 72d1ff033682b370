package com.norlatix.core.runtime;

/**
 * Marks something an entry of the payment home page can open.
 */
public interface ExtensionExecutable {
}
