/*
 * Turns an advertisement's nested data into a list of AdItem children, keeping the parent's track
 * reference for each.
 */
package com.evlerio.reader.ui.store.fiction.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;

public class AnnounceItem extends ListItem<AdItem> {
    public AnnounceItem(@NonNull Advertisement advertisement, String trackRef) {
        super(advertisement, trackRef);
        // A missing dataInfo or data list adds no children. Entries that are not Advertisement
        // instances are skipped.
        if (advertisement.dataInfo != null && advertisement.dataInfo.datas != null) {
            for (Data data : advertisement.dataInfo.datas) {
                if (data instanceof Advertisement) {
                    Advertisement subAd = (Advertisement) data;
                    AdItem item = new AdItem(subAd, trackRef);
                    addItem(item);
                }
            }
        }
    }
}
