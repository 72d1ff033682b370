package com.evlerio.reader.domain.bookshelf;

import android.database.Cursor;

import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.txt.TxtContentEntryData;
import com.evlerio.reader.domain.document.txt.TxtDocument;
import com.evlerio.reader.domain.document.txt.TxtDocumentCallback;
import com.evlerio.reader.domain.document.txt.TxtLayoutParams;
import com.evlerio.reader.domain.document.txt.TxtOpenParams;

/**
 * A plain-text book file. Its document keeps the table of contents and pagination in the book
 * cache.
 */
public class TxtBook extends Book {
    private final FormatBookCache mCache = new FormatBookCache(this);

    protected TxtBook(BookshelfContext context, long itemId, BookPackageType packageType, BookType bookType,
                      BookState bookState, boolean temporary, boolean inDatabase) {
        super(context, itemId, packageType, bookType, bookState, temporary, inDatabase);
    }

    protected TxtBook(BookshelfContext context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public BookFormat getBookFormat() {
        return BookFormat.TXT;
    }

    @Override
    public Document openBook(OpenBookDialog dialog, DocumentListener listener, final QueryOpenParamCallBack callBack) {
        mOpenCount.incrementAndGet();
        TxtDocument document = new TxtDocument(getBookUri(), new TxtDocumentCallback() {
            @Override
            public TxtContentEntryData[] restoreContentTable(TxtDocument txtDoc) {
                return (TxtContentEntryData[]) mCache.restore("toc", "toc_data", null);
            }

            @Override
            public void saveContentTable(TxtDocument txtDoc, TxtContentEntryData[] entries) {
                mCache.save("toc", "toc_data", null, entries);
            }

            @Override
            public int[][] restorePaginationResult(TxtDocument txtDoc, TxtLayoutParams params) {
                return (int[][]) mCache.restore("typesetting", "pagination_result", params.toString());
            }

            @Override
            public void savePaginationResult(TxtDocument txtDoc, TxtLayoutParams params, int[][] pagination) {
                mCache.save("typesetting", "pagination_result", params.toString(), pagination);
            }

            @Override
            public DocOpenParams queryOpenParams(DocOpenParams openParams) {
                if (getOpenParams() == null && callBack != null) {
                    callBack.onQuery();
                }
                return getOpenParams();
            }
        });
        document.addDocumentListener(mCache.wrap(listener));
        document.open(getOpenParams());
        return document;
    }

    @Override
    public DocOpenParams getOpenParams() {
        if (getBookFile() == null || !getBookFile().exists()) {
            return null;
        }
        TxtOpenParams params = new TxtOpenParams();
        params.mOpenUri = getBookUri();
        return params;
    }
}
