package com.evlerio.reader.domain.store;

/**
 * Base of a store item's full record (a book's or a serial's), as the detail reply gives it.
 */
public abstract class DkStoreItemDetail extends DkStoreItem {
    private static final long serialVersionUID = 1L;

    /**
     * The record's JSON as the web API sent it (the "book" or "item" object); may be null.
     */
    public String json = null;

    public abstract DkStoreAbsBook getStoreBook();

    public abstract String getRevision();

    @Override
    public String getBookUuid() {
        return getStoreBook().getBookUuid();
    }

    @Override
    public String getTitle() {
        return getStoreBook().getTitle();
    }
}
