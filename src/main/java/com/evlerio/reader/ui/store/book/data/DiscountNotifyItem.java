/*
 * Plain holder that pairs an Advertisement with a list of books.
 */
package com.evlerio.reader.ui.store.book.data;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;

import java.util.List;

public class DiscountNotifyItem {
    public Advertisement ad;
    public List<Book> list;
}
