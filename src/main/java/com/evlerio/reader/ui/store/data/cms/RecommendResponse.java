/*
 * Gson-mapped page of recommended items, holding a count, a total, an items list typed by Data
 * subclasses, a result code and a more flag.
 */
package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RecommendResponse implements Serializable {
    @SerializedName("count")
    public int count;
    @SerializedName("total")
    public int total;
    @SerializedName("items")
    public List<? extends Data> bookList;

    @SerializedName("result")
    public int result;

    /**
     * This field is boxed, so it stays null when the JSON has no "more" key, and unboxing it then
     * throws NullPointerException.
     */
    @SerializedName("more")
    public Boolean hasMore;

    /**
     * Only result code 0 counts as success. A response without a result field keeps the int
     * default 0 and so also counts as success.
     */
    public boolean isSuccess() {
        return result == 0;
    }

    @Override
    public String toString() {
        return "Extend{" +
                "count = '" + count + '\'' +
                ",total = '" + total + '\'' +
                ",items = '" + bookList + '\'' +
                "}";
    }
}
