package com.evlerio.reader.ui.store.data;

import android.text.TextUtils;

import com.evlerio.reader.ui.store.GroupStyle;

/**
 * Base of every entry of a store feed. The list diff compares entries by areItemsTheSame and
 * areContentsTheSame; the track values report exposure and clicks.
 */
public class FeedItem {
    public String pageTrackInfo;
    public boolean isExposed = false;
    private GroupStyle mGroupStyle = GroupStyle.NONE;

    public FeedItem() {
        this("");
    }

    public FeedItem(String pageTrackInfo) {
        this.pageTrackInfo = pageTrackInfo;
    }

    public GroupStyle getGroupStyle() {
        return mGroupStyle;
    }

    public void setGroupStyle(GroupStyle groupStyle) {
        mGroupStyle = groupStyle == null ? GroupStyle.NONE : groupStyle;
    }

    /**
     * Same entry: same class; subclasses compare their ids.
     */
    public boolean areItemsTheSame(FeedItem newItem) {
        return newItem != null && newItem.getClass() == getClass();
    }

    /**
     * Same look: same class, page and group style; subclasses add their fields.
     */
    public boolean areContentsTheSame(FeedItem newItem) {
        return newItem != null && newItem.getClass() == getClass()
                && TextUtils.equals(pageTrackInfo, newItem.pageTrackInfo)
                && mGroupStyle == newItem.mGroupStyle;
    }

    /**
     * The exposure track of this entry; empty when it has none.
     */
    public String getTrackValue() {
        return "";
    }

    public String getClickTrack() {
        return "_r:" + pageTrackInfo;
    }
}
