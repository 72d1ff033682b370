package com.evlerio.reader.domain.store;

/**
 * A book's top category with the sub-categories the book is in.
 */
public class DkStoreBookCategory extends DkStoreCategory {
    private static final long serialVersionUID = 1L;
    private final DkStoreCategory[] mChildCategories;

    public DkStoreBookCategory(String categoryId, String label, DkStoreCategory[] children) {
        super(categoryId, label);
        mChildCategories = children == null ? new DkStoreCategory[0] : children;
    }

    public DkStoreCategory[] getChildBookCategories() {
        return mChildCategories;
    }
}
