package com.evlerio.reader.ui.general;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;

/**
 * What the book cards of the lists do with a book.
 */
public class DkBookActions {
    /**
     * Opens the serial for reading: the shelf's copy, or a copy made from the store's detail.
     */
    public static void readFiction(final ManagedContextBase context, final String bookId) {
        final ReaderFeature feature = context.queryFeature(ReaderFeature.class);
        if (feature == null) {
            return;
        }
        final Book book = Bookshelf.get().findBookByUuid(bookId);
        if (book != null) {
            feature.openBook(book);
            return;
        }
        DkStore.get().fetchFictionDetail(bookId, true, new DkStore.FetchBookDetailHandler() {
            @Override
            public void onFetchBookDetailOk(DkStoreItem item) {
                feature.openBook(Bookshelf.get().addTemporarySerial((DkStoreFictionDetail) item));
            }

            @Override
            public void onFetchBookDetailError(String error) {
                feature.prompt(error);
            }
        });
    }
}
