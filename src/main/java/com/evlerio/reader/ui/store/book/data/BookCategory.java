package com.evlerio.reader.ui.store.book.data;

import com.evlerio.reader.ui.store.data.cms.Data;
import com.google.gson.annotations.SerializedName;

/**
 * A category entry of a category module.
 */
public class BookCategory extends Data {
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("label")
    public String label;
}
