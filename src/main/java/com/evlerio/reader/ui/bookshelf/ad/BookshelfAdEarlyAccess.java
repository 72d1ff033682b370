/*
 * Bookshelf ad variant tied to an early-access flag; each variant builds the list modifier that
 * decides where ad placeholders go.
 */
package com.evlerio.reader.ui.bookshelf.ad;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.user.DkEarlyAccessManager;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;

public interface BookshelfAdEarlyAccess extends DkEarlyAccessManager.EarlyAccessFeature {
    BookshelfAdItemModifier createAdItemModifier(@NonNull Context context, BaseAdProvider inlineAdProvider);
}
