package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The "data" block of a CMS entry: its items and their counts.
 */
public class DataInfo implements Serializable {
    @SerializedName("data")
    public List<? extends Data> datas;
    @SerializedName("count")
    public int count;
    @SerializedName("total")
    public int total;
}
