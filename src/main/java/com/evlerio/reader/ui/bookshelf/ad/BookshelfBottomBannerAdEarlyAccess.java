/*
 * Bookshelf ad variant keyed "bs_ad" that, like the inline variants, builds a placeholder
 * modifier, here with a single slot at the top of the list.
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
 * 底部横幅样式
 */
public class BookshelfBottomBannerAdEarlyAccess implements BookshelfAdEarlyAccess {
    public static final String GROUP_NAME = "bs_ad";

    @Override
    public boolean support() {
        // Checked through the singleton early-access manager by this variant's key.
        return DkEarlyAccessManager.get().support(this);
    }

    @Override
    public BookshelfAdItemModifier createAdItemModifier(@NonNull Context context, BaseAdProvider inlineAdProvider) {
        List<Integer> adPlaceHolderPositions = new LinkedList<>();
        // Index 0 puts the placeholder before every shelf item, even on an empty shelf.
        adPlaceHolderPositions.add(0);
        return new BookshelfAdItemModifier(new BookshelfAdPlaceHolder.Factory(context, inlineAdProvider), adPlaceHolderPositions);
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
