package com.evlerio.reader.domain.store;

import java.io.Serializable;

/**
 * Base of the store's items: books, serials and their details.
 */
public abstract class DkStoreItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract String getBookUuid();

    public abstract String getTitle();
}
