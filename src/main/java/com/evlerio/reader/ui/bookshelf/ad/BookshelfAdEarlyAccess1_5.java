/*
 * Bookshelf ad variant keyed "bs_ad_1_5" that puts inline ad placeholders at two list positions.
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
 * 1.5屏嵌入式广告
 */
public class BookshelfAdEarlyAccess1_5 implements BookshelfAdEarlyAccess {
    public static final String GROUP_NAME = "bs_ad_1_5";

    @Override
    public BookshelfAdItemModifier createAdItemModifier(@NonNull Context context, BaseAdProvider inlineAdProvider) {
        // Positions are indices in the final list; the modifier sorts them and inserts in
        // ascending order, so 0 then 4 leaves three shelf items between the two ads.
        List<Integer> adPlaceHolderPositions = new LinkedList<>();
        adPlaceHolderPositions.add(0);
        adPlaceHolderPositions.add(4);
        return new BookshelfAdItemModifier(new BookshelfAdPlaceHolder.Factory(context, inlineAdProvider), adPlaceHolderPositions);
    }

    @Override
    public boolean support() {
        // Asks the shared early-access manager whether this variant's key is enabled.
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
