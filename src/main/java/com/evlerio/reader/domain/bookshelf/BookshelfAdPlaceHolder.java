/*
 * Wraps an ad view as a bookshelf entry so an ad can sit in the same list as books and categories.
 * It reports itself as neither a book nor a cloud-only item and has no table, name or reading
 * date, and its database hooks do nothing. Two placeholders count as equal when the ad info stored
 * in their views' tags is equal. The nested Factory asks an ad provider for a view and wraps it,
 * or returns null when the provider has none.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.domain.ad.AdInfo;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;

public class BookshelfAdPlaceHolder extends BookshelfItem {

    private View mAdView = null;
    private AdInfo mAdInfo;

    @Override
    public boolean isBook() {
        return false;
    }

    @Override
    public boolean isCloudOnlyItem() {
        return false;
    }

    @Override
    protected String getItemTableName() {
        return null;
    }

    @Override
    protected boolean initFromDatabase(Cursor c) throws Exception {
        return true;
    }

    @Override
    protected void updateDatabase(ContentValues contentValues) throws Exception {

    }

    @Override
    public long getLastReadingDate() {
        return 0;
    }

    @Override
    protected void setItemName(String name) {
    }

    @Override
    public String getItemName() {
        return null;
    }

    /**
     * The base constructor gets no context, id -1 and not temporary, not in database, so the item
     * is marked initialized at once; the ad info is read from the view's tag, which may be null.
     */
    private BookshelfAdPlaceHolder(@NonNull View adView) {
        super(null, -1L, false, false);
        mAdView = adView;
        mAdInfo = (AdInfo) mAdView.getTag();
    }

    public View getAdView() {
        return mAdView;
    }

    @Override
    public int hashCode() {
        if (mAdInfo == null) {
            return super.hashCode();
        }
        return mAdInfo.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BookshelfAdPlaceHolder)) {
            return false;
        }
        if (mAdInfo == null) {
            return super.equals(obj);
        }
        return mAdInfo.equals(((BookshelfAdPlaceHolder) obj).mAdInfo);
    }

    public static class Factory implements BookshelfAdPlaceholderFactory {

        private final BaseAdProvider mAdFactory;
        private final Context mContext;

        public Factory(Context context, @NonNull BaseAdProvider adFactory) {
            this.mContext = context;
            this.mAdFactory = adFactory;
        }

        @Override
        public BookshelfAdPlaceHolder build() {
            View adView = mAdFactory.getPageAdView(mContext, null,
                    new String[]{"1.45.a.3"},
                    Integer.MAX_VALUE, false);
            if (null == adView) {
                return null;
            }
            return new BookshelfAdPlaceHolder(adView);
        }
    }
}
