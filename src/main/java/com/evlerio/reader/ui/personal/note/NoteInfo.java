/*
 * Combines a cloud note-book record with an optional purchased store-book record. The store book's
 * title and uuid are used when it is present, and the note-book record's otherwise; the note count
 * and both Evlerio flags always come from the note-book record.
 */
package com.evlerio.reader.ui.personal.note;

import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;

public class NoteInfo {
    private final DkCloudNoteBookInfo mNoteBookInfo;
    private final DkCloudStoreBook mCloudStoreBook;

    public NoteInfo(DkCloudNoteBookInfo info, DkCloudStoreBook storeBook) {
        mNoteBookInfo = info;
        mCloudStoreBook = storeBook;
    }

    public String getBookTitle() {
        if (mCloudStoreBook != null) {
            return mCloudStoreBook.getTitle();
        }
        return mNoteBookInfo.getTitle();
    }

    public int getNoteCount() {
        return mNoteBookInfo.getNoteCount();
    }

    public String getBookUuid() {
        if (mCloudStoreBook != null) {
            return mCloudStoreBook.getBookUuid();
        }
        return mNoteBookInfo.getBookUuid();
    }

    public boolean isEvlerioBook() {
        return mNoteBookInfo.isEvlerioBookNote();
    }

    public String getAuthor() {
        // Null when no store book is attached, since only the store book supplies an author.
        return mCloudStoreBook != null ? mCloudStoreBook.getAuthorLine() : null;
    }

    public boolean isEvlerioBookNote() {
        return mNoteBookInfo.isEvlerioBookNote();
    }
}
