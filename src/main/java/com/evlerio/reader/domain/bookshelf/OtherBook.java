/*
 * Book subtype whose format is OTHER. Its constructors pass either explicit values or a Cursor
 * straight to Book.
 */
package com.evlerio.reader.domain.bookshelf;

import android.database.Cursor;

import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;

public class OtherBook extends Book {
    protected OtherBook(BookshelfContext context, long id, BookPackageType packageType, BookType bookType, BookState state,
                        boolean autoFetched, boolean hasTag) {
        super(context, id, packageType, bookType, state,
                autoFetched, hasTag);
    }

    protected OtherBook(BookshelfContext context, Cursor cursor) {
        super(context, cursor);
    }

    /**
     * Declared final, so no subclass can report a different format.
     */
    @Override
    public final BookFormat getBookFormat() {
        return BookFormat.OTHER;
    }

    /**
     * Returns null without touching the dialog, listener or callback, so callers get no Document;
     * getOpenParams likewise returns null.
     */
    @Override
    public Document openBook(OpenBookDialog dialog, DocumentListener listener, QueryOpenParamCallBack callBack) {
        return null;
    }

    @Override
    public DocOpenParams getOpenParams() {
        return null;
    }
}
