/*
 * Advertisement entry that wraps an AnnounceItem. It counts as unchanged only when both its own ad
 * fields and the wrapped announcement list match, and it produces a tracking string only when
 * exchange is 1.
 */
package com.evlerio.reader.ui.store.fiction.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class GroupAnnounceItem extends AdItem {
    public AnnounceItem announceItem;

    public GroupAnnounceItem(@NonNull Advertisement advertisement, String trackRef, @NonNull AnnounceItem item) {
        super(advertisement, trackRef);
        this.announceItem = item;
    }

    @Override
    public boolean areContentsTheSame(FeedItem other) {
        if (!super.areContentsTheSame(other)) {
            return false;
        }

        if (!(other instanceof GroupAnnounceItem)) {
            return false;
        }
        GroupAnnounceItem otherItem = (GroupAnnounceItem) other;
        // Content equality is delegated to the wrapped AnnounceItem, so a change in any child ad
        // forces a redraw.
        return this.announceItem.areContentsTheSame(otherItem.announceItem);
    }

    @Override
    public String getTrackValue() {
        // Any other exchange value yields an empty tracking string.
        if (exchange == 1) {
            return "pos:" + track + getExtraTrack(17, 0, 0) + "*cnt:" + type + "_"
                    + trackId;
        }
        return "";
    }
}
