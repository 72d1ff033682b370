/*
 * Called when the manager's item list is loaded, grows or shrinks.
 */
package com.evlerio.reader.common.async.work;

public interface IAsyncWorksChangedListener {
    void onWorkItemsChanged();
}
