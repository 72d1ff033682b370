package com.evlerio.reader.ui.store.book.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A reply holding a list of T ("data") or one T ("item").
 */
public class Result<T> {
    @SerializedName("result")
    public int result;
    @SerializedName("msg")
    public String msg;
    @SerializedName("data")
    public List<T> data;
    @SerializedName("item")
    public T item;

    public boolean isSuccess() {
        return result == 0;
    }
}
