/*
 * Bookshelf ad variant keyed "bs_ad_3" that places a single inline ad placeholder in the shelf
 * list.
 */
package com.evlerio.reader.ui.bookshelf.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.bookshelf.BookshelfAdPlaceHolder;
import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * 3屏嵌入式广告
 */
public class BookshelfAdEarlyAccess3 implements BookshelfAdEarlyAccess {
    public static final String GROUP_NAME = "bs_ad_3";

    @Override
    public BookshelfAdItemModifier createAdItemModifier(@NonNull Context context, BaseAdProvider inlineAdProvider) {
        List<Integer> adPlaceHolderPositions = new LinkedList<>();
        // Index 2 in the resulting list puts the ad after two shelf items; if the list holds fewer
        // than two items, the modifier inserts nothing.
        adPlaceHolderPositions.add(2);
        return new BookshelfAdItemModifier(new BookshelfAdPlaceHolder.Factory(context, inlineAdProvider), adPlaceHolderPositions);
    }

    @Override
    public boolean support() {
        // Whether this variant is enabled is decided by the shared early-access manager from this
        // variant's key.
        return DkEarlyAccessManager.get().support(this);
    }

    @Override
    public int defaultFeatureValue() {
        return 0;
    }

    @Override
    public String featureKey() {
        return GROUP_NAME;
    }
}
