/*
 * Contract for a bookshelf screen that adds select mode, dragging, category expansion and book
 * operations such as import, upload, share and removal to Feature. Listeners for selection and
 * dragging are registered and removed in pairs. Operations that take onSuccess and onFailure
 * Runnables report their outcome through them.
 */
package com.evlerio.reader.ui.bookshelf;

import com.evlerio.core.app.Feature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;

import java.io.File;
import java.util.List;

interface BookshelfFeatureV4 extends Feature {
    /**
     * Notified when a drag begins and ends.
     */
    interface OnDragListener {
        void endDrag();

        void startDrag();
    }

    /**
     * Each callback receives the feature that fired it, together with the items involved or the
     * new select-mode state.
     */
    interface OnSelectListener {
        void onDeselectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items);

        void onSelectItems(BookshelfFeatureV4 feature, List<BookshelfItem> items);

        void onSelectModeChanged(BookshelfFeatureV4 feature, boolean inSelectMode);
    }

    void addOnDragListener(OnDragListener onDragListener);

    void addOnSelectListener(OnSelectListener onSelectListener);

    void buyDiscountChapter(Book book);

    void clearBooks(List<Book> books, Runnable onSuccess, Runnable onFailure);

    /**
     * onFinished is passed so the caller can act once the collapse is done. expandCategory takes
     * one the same way.
     */
    void collapseCategory(Runnable onFinished);

    int countOfSelectedItems();

    /**
     * Counts only the selected items that belong to the given category.
     */
    int countOfSelectedItems(BookCategory bookCategory);

    void deselectItems(BookshelfItem... items);

    void expandCategory(BookCategory bookCategory, boolean animated, Runnable onFinished);

    BookCategory getExpandedCategory();

    boolean getInSelectMode();

    boolean hasAnySelected();

    void hideBookManager();

    void importLocalBooks(List<File> files, Runnable onSuccess, Runnable onFailure);

    boolean isItemSelected(BookshelfItem bookshelfItem);

    List<BookshelfItem> listSelectedItems();

    void removeBooks(List<Book> books, Runnable onSuccess, Runnable onFailure);

    void removeOnDragListener(OnDragListener onDragListener);

    void removeOnSelectListener(OnSelectListener onSelectListener);

    void selectItems(BookshelfItem... items);

    void shareBooks(Book... books);

    void showBottomPopup(MenuPopupController menuPopupController);

    void showMenuFromTop(MenuDownController menuDownController);

    void uploadBooks(Book... books);
}
