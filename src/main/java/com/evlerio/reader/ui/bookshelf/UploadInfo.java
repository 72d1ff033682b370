/*
 * Holds one book chosen for upload together with the controller that created the record.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.reader.domain.bookshelf.Book;

class UploadInfo {
    public Book book = null;
    final BookshelfController controller;

    UploadInfo(BookshelfController bookshelfController) {
        this.controller = bookshelfController;
    }
}
