/*
 * A persistence implementation that stores nothing: queries return an empty list and add, update,
 * remove and clear do nothing.
 */
package com.evlerio.reader.common.async.work;

import java.util.ArrayList;

public class AsyncWorkNullPersistent<T extends AsyncWorkItem> implements IAsyncWorkPersistent<T> {
    @Override
    public ArrayList<T> queryItems() {
        // A new list is returned on every call, so a caller that modifies it cannot affect later
        // queries.
        return new ArrayList<T>();
    }

    @Override
    public void addItem(T t) {
    }

    @Override
    public void clearItems() {
    }

    @Override
    public void removeItem(T t) {
    }

    @Override
    public void updateItem(T t) {
    }
}
