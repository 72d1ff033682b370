/*
 * Builds an AdItem that holds one plain AdItem per child Advertisement in the ad's data list,
 * skipping children of other Data types. Content equality and the track value work from that child
 * list.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;

import java.util.ArrayList;
import java.util.List;

public class AdListItem extends AdItem {

    public List<AdItem> adItemList = new ArrayList<>();

    public AdListItem(@NonNull Advertisement ad, String pageTrackInfo) {
        super(ad, pageTrackInfo);
        if (ad.dataInfo != null && ad.dataInfo.datas != null) {
            for (Data data : ad.dataInfo.datas) {
                if (data instanceof Advertisement) {
                    adItemList.add(new AdItem((Advertisement) data, pageTrackInfo));
                }
            }
        }
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        // Only the child lists are compared, with List.equals calling equals on each pair in
        // order, so the inherited AdItem field checks are not run.
        if ((newItem instanceof AdListItem) == false) {
            return false;
        }
        AdListItem item = (AdListItem) newItem;
        return adItemList.equals(item.adItemList);
    }

    @Override
    public String getTrackValue() {
        StringBuilder sb = new StringBuilder();
        for (AdItem item : adItemList) {
            sb.append(item.getTrackValue());
            sb.append('!');
        }
        // Child track values are joined with '!', so two children give "a!b"; an empty list gives
        // "".
        return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
    }
}
