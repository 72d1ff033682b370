/*
 * Base type for book entries in the store feed, carrying the book's display fields plus the
 * position data of the advertisement that contains it. Subclasses fill the fields through setData,
 * and updateTrackInfo sets bookType from the ad. getPosTrack and getTraceIdTrack build the
 * tracking strings used by getTrackValue and getClickTrack. Identity is the book id, and content
 * equality compares the display and tracking fields.
 */
package com.evlerio.reader.ui.store.data;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.store.R;

public abstract class BookItem extends FeedItem {
    public String id;
    public String coverUrl;
    public String authors;
    public String summary;
    public String category;
    public String title;
    public int chapterCount;
    /**
     * Kind code written into the position track; -1 drops the book segment from it.
     */
    public int bookType = 10;
    public int ranking = -1; //书籍排名
    public String reason;
    public String traceId;

    protected String adTrackInfo;
    protected int adType;
    public String adId;
    public int adIndex;

    /**
     * Only the ad's track, the ad's id and this item's index inside the ad are kept.
     */
    public BookItem(String pageTrackInfo, Advertisement ad, int adIndex) {
        super(pageTrackInfo);
        this.adTrackInfo = ad.track;
        this.adId = ad.id;
        this.adIndex = adIndex;
    }

    public void updateTrackInfo(Advertisement ad) {
        // Infinite-feed ads reset adId to "0" and leave bookType unchanged. Ad types 201 and 202
        // get -1, an ad whose extend has a non-empty rockFinder gets 2, and all others get 10.
        if (StoreUtils.get().isInfiniteType(ad.getExtendType())) {
            adId = "0";
            return;
        }
        if (ad.type == 201 || ad.type == 202) {
            bookType = -1;
        } else {
            if (!TextUtils.isEmpty(ad.extend.rockFinder)) {
                bookType = 2;
            } else {
                bookType = 10;
            }
        }
    }

    public boolean hideTag(Object object) {
        return false;
    }

    public String getAuthors() {
        return authors;
    }

    public abstract void setData(Data data);

    public void ensureShowInfo() {

    }

    public int getDetailColor() {
        return 0xff9ca0a8;
    }

    public String getDetailInfo(Context context, boolean omitSummary) {
        return "";
    }

    public String getLabel(Context context) {
        return "";
    }

    public int getLabelBgResId(Context context) {
        return R.drawable.store__feed_book_tag_vip;
    }

    public void setRanking(int ranking) {
        this.ranking = ranking;
    }

    public int getRankingRes() {
        // Only ranks 1 to 3 get the ranking tag. Any other rank, including the default of -1,
        // returns -1.
        if (this.ranking > 0 && this.ranking <= 3) {
            return R.drawable.store__feed_book_tag_ranking;
        } else {
            return -1;
        }
    }

    @Override
    public boolean areItemsTheSame(FeedItem newItem) {
        if ((newItem instanceof BookItem) == false) {
            return false;
        }
        BookItem item = (BookItem) newItem;
        // Two items are the same book entry when their id strings match.
        return TextUtils.equals(id, item.id);
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (super.areContentsTheSame(newItem) == false) {
            return false;
        }

        if ((newItem instanceof BookItem) == false) {
            return false;
        }
        BookItem item = (BookItem) newItem;
        return chapterCount == item.chapterCount &&
                adType == item.adType &&
                TextUtils.equals(adTrackInfo, item.adTrackInfo) &&
                TextUtils.equals(adId, item.adId) &&
                TextUtils.equals(traceId, item.traceId) &&
                TextUtils.equals(coverUrl, item.coverUrl) &&
                TextUtils.equals(title, item.title) &&
                TextUtils.equals(summary, item.summary) &&
                TextUtils.equals(authors, item.authors) &&
                TextUtils.equals(category, item.category) &&
                ranking == item.ranking;
    }

    @Override
    public String getTrackValue() {
        // For example, position "pos:3.1.10_4-77", adType 0 and id "b9" give
        // "pos:3.1.10_4-77*cnt:0_b9", plus the trace part when one is set.
        return getPosTrack() + "*cnt:" + adType + '_' + id + getTraceIdTrack();
    }

    @Override
    public String getClickTrack() {
        return "_r:" + pageTrackInfo + "*" + getPosTrack() + getTraceIdTrack();
    }

    protected String getPosTrack() {
        // For example, adTrackInfo "3.1", bookType 10, adIndex 4 and adId "77" give
        // "pos:3.1.10_4-77"; with bookType -1 the result is just "pos:3.1".
        String trackValue = "pos:" + adTrackInfo;
        if (this.bookType != -1) {
            trackValue += "." + this.bookType + "_" + adIndex + "-" + adId;
        }
        return trackValue;
    }

    protected String getTraceIdTrack() {
        // An empty or null trace id adds nothing.
        if (!TextUtils.isEmpty(traceId)) {
            return "*trace_id:" + traceId;
        } else {
            return "";
        }
    }
}
