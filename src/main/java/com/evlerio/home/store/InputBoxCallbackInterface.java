/*
 * Receives the outcome of an input box: committed text or cancellation.
 */
package com.evlerio.home.store;

public interface InputBoxCallbackInterface {
    public void commitCallback(String msg);

    public void cancelCallback();
}
