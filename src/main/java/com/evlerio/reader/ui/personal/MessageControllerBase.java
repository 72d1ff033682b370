/*
 * Abstract base for message controllers: a StatusBarController built with true that must switch
 * between feed and push messages.
 */
package com.evlerio.reader.ui.personal;

import com.evlerio.core.app.ManagedContextBase;

public abstract class MessageControllerBase extends StatusBarController {
    public MessageControllerBase(ManagedContextBase context) {
        super(context, true);
    }

    public abstract void switchToFeedMessages();

    public abstract void switchToPushMessage();
}
