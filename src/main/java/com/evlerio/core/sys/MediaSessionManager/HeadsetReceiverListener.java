/*
 * Callbacks for headset connect, disconnect, plug-in and unplue events.
 */
package com.evlerio.core.sys.MediaSessionManager;

public interface HeadsetReceiverListener {

    void connect();

    void unConnect();

    void insert();

    void unplue();

}
