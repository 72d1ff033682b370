/*
 * Callback through which a Book is passed when its reading progress changes.
 */
package com.evlerio.reader.domain.audio;

import com.evlerio.reader.domain.bookshelf.Book;

public interface ReadingProgressChangeListener {
    void onReadingProgressListener(Book book);
}
