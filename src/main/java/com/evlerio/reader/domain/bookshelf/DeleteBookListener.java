/*
 * Callback for a book deletion that is either cancelled or completed.
 */
package com.evlerio.reader.domain.bookshelf;

public interface DeleteBookListener {
    void onBookDeleteCancel();

    void onBookDeleteOK(boolean flag);
}
