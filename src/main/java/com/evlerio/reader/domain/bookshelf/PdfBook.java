package com.evlerio.reader.domain.bookshelf;

import android.database.Cursor;

import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.pdf.PdfDocument;
import com.evlerio.reader.domain.document.pdf.PdfDocumentCallback;
import com.evlerio.reader.domain.document.pdf.PdfLayoutParams;
import com.evlerio.reader.domain.document.pdf.PdfOpenParams;

/**
 * A PDF book file. Its document keeps its pagination in the book
 * cache.
 */
public class PdfBook extends Book {
    private final FormatBookCache mCache = new FormatBookCache(this);

    protected PdfBook(BookshelfContext context, long itemId, BookPackageType packageType, BookType bookType,
                      BookState bookState, boolean temporary, boolean inDatabase) {
        super(context, itemId, packageType, bookType, bookState, temporary, inDatabase);
    }

    protected PdfBook(BookshelfContext context, Cursor cursor) {
        super(context, cursor);
    }

    @Override
    public BookFormat getBookFormat() {
        return BookFormat.PDF;
    }

    @Override
    public Document openBook(OpenBookDialog dialog, DocumentListener listener, final QueryOpenParamCallBack callBack) {
        mOpenCount.incrementAndGet();
        PdfDocument document = new PdfDocument(new PdfDocumentCallback() {
            @Override
            public long[][] restorePaginationResult(PdfDocument doc, PdfLayoutParams params) {
                return (long[][]) mCache.restore("typesetting", "pagination_result", params.toString());
            }

            @Override
            public void savePaginationResult(PdfDocument doc, PdfLayoutParams params, long[][] pagination) {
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
        PdfOpenParams params = new PdfOpenParams();
        params.mOpenUri = getBookUri();
        return params;
    }
}
