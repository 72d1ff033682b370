/*
 * Wraps one book group as a category, reading its name and book list from that group on each call.
 */
package com.evlerio.reader.ui.personal.purchased;

import com.evlerio.reader.domain.cloud.DkCloudBook;
import com.evlerio.reader.domain.cloud.DkCloudBookGroup;

import java.util.List;

public class BookCategory {
    private final DkCloudBookGroup mBookGroup;

    public BookCategory(DkCloudBookGroup bookGroup) {
        mBookGroup = bookGroup;
    }

    public String getCategory() {
        return mBookGroup.getGroupName();
    }

    public List<DkCloudBook> getStoreBooks() {
        return mBookGroup.getBooks();
    }

    public DkCloudBookGroup getBookGroup() {
        return mBookGroup;
    }
}
