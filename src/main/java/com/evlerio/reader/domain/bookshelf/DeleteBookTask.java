/*
 * Deletes the Book entries among selected bookshelf items on a background thread, then notifies
 * the listener on the main thread.
 */
package com.evlerio.reader.domain.bookshelf;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DeleteBookTask extends AsyncTask<Void, Void, Void> {
    private List<Book> mBooks;
    private DeleteBookListener mListener;

    /**
     * Non-Book items are dropped here, so a selection with none skips removal but still reports
     * completion.
     */
    public DeleteBookTask(List<BookshelfItem> books, DeleteBookListener listener) {
        this.mListener = listener;
        this.mBooks = new ArrayList();
        for (BookshelfItem book : books) {
            if (book instanceof Book) {
                this.mBooks.add((Book) book);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!this.mBooks.isEmpty()) {
            Bookshelf.get().removeBooks(this.mBooks, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (this.mListener != null) {
            this.mListener.onBookDeleteOK(false);
        }
    }
}
