/*
 * Item storage that the manager queries once at load and changes per item; dispose clears it.
 */
package com.evlerio.reader.common.async.work;

import java.util.Collection;

public interface IAsyncWorkPersistent<T extends AsyncWorkItem> {
    void removeItem(T item);

    void clearItems();

    void addItem(T item);

    void updateItem(T item);

    Collection<T> queryItems();
}
