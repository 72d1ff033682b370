package com.evlerio.reader.domain.store;

import java.io.Serializable;

/**
 * A store category: its id and label.
 */
public class DkStoreCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final String mCategoryId;
    protected final String mLabel;

    public DkStoreCategory(String categoryId, String label) {
        mCategoryId = categoryId == null ? "" : categoryId;
        mLabel = label == null ? "" : label;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getLabel() {
        return mLabel;
    }
}
