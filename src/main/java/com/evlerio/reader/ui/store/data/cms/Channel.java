package com.evlerio.reader.ui.store.data.cms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A channel page: its modules in order.
 */
public class Channel implements Serializable {
    @SerializedName("result")
    public int result;
    @SerializedName("msg")
    public String msg;
    @SerializedName("items")
    public List<Advertisement> adItems;
    @SerializedName("page_track")
    public String pageTrack;
    @SerializedName("more")
    public boolean more;

    public boolean isSuccess() {
        return result == 0;
    }

    public boolean hasData() {
        return adItems != null && !adItems.isEmpty();
    }

    public String getPageTrackInfo() {
        return pageTrack == null ? "" : pageTrack;
    }
}
