/*
 * A ranking ad item that keeps the ad's title and turns up to ten fictions from a preferred ad,
 * chosen by StoreUtils.getPreferenceAd, into horizontal rows of two. All the building happens in
 * the constructor, so the rows and title are set once there.
 */
package com.evlerio.reader.ui.store.data;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.Fiction;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;

import java.util.ArrayList;
import java.util.List;

public class RankingItem extends AdItem {
    private List<Horizontal2FictionItem> fictionItems = new ArrayList<>();
    private String mTitle;

    public RankingItem(@NonNull Advertisement ad, String trackId) {
        super(ad, trackId);
        addHorizontal2Item(ad, trackId);
    }

    private void addHorizontal2Item(Advertisement ad, String trackId) {
        // Without data the title stays null and no rows are made.
        if (!ad.hasData()) {
            return;
        }
        mTitle = ad.title;
        Advertisement preferenceAd = StoreUtils.get().getPreferenceAd(ad);
        createHorizontalFictionItem(preferenceAd, trackId);
    }

    protected void createHorizontalFictionItem(Advertisement ads, String trackId) {
        if (!ads.hasData()) {
            return;
        }
        Horizontal2FictionItem fiction2Item = null;
        List<? extends Data> datas = ads.dataInfo.datas;
        int index = 0, limit = 10;
        // Only the first ten entries are looked at; non-fiction entries are skipped but still use
        // up part of those ten.
        for (Data data : datas.subList(0, Math.min(ads.dataInfo.datas.size(), limit))) {
            if (data instanceof Fiction) {
                Fiction fiction = (Fiction) data;
                // Two fictions are grouped per horizontal item
                if (index % 2 == 0) {
                    fiction2Item = new Horizontal2FictionItem(ads, trackId);
                    fictionItems.add(fiction2Item);
                }
                // Incremented before use, so each FictionItem gets a 1-based position from 1 to 5
                // in that example.
                index++;
                fiction2Item.addItem(new FictionItem(fiction, trackId, ads, index));
            }
        }
    }

    public List<Horizontal2FictionItem> getFictionItems() {
        return fictionItems;
    }

    public String getTitle() {
        return mTitle;
    }
}
