package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A page of persistent ad slots.
 */
public class Persistent implements Serializable {
    @SerializedName("result")
    public int result;
    @SerializedName("items")
    public List<RecommendAd> adItems;
    @SerializedName("more")
    public boolean more;
}
