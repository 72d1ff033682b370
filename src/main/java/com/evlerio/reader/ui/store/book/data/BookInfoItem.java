/*
 * Book card data used across the store feed. It copies a Book's fields into display fields and
 * takes the discount text, action type and show-info types from the advertisement. It also
 * supplies the field-by-field check that decides whether a card changed. The four-argument
 * constructor delegates to the five-argument one, with the advertisement's extend max discount as
 * the discount text. setData refills only the Book-derived fields.
 */
package com.evlerio.reader.ui.store.book.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.PubCategory;

import java.util.List;

public class BookInfoItem extends BookItem {
    public int allowFreeRead;
    public String categoryName;
    public String du;
    public String duUrl;
    public long limitedTime;
    public String mainTag;
    public double newPrice;
    public double price;
    public double score;
    public double spEndPrice;
    //限时折扣快结束时间（时间戳）
    public long spEndTime;
    public int vipStatus;
    public long vipEnd;
    public int hasAd;
    public int requestState;
    /**
     * Holds Book.reason as copied; the trailing comment calls it a tag.
     */
    public String reason;   //标签

    /**
     * Copied from Book.wordCount; the trailing comment calls it a word count.
     */
    public long wordCount;// 字数
    public String actionType;
    public String[] showInfoTypes;
    /**
     * Set only by the constructor from reformCoupon, which may be null; setData does not change
     * it.
     */
    public String maxDiscountToShow;//列表页显示折扣文案

    public List<PubCategory> categories;

    /**
     * advertisement must be non-null, because its getters are called here. Book fields are copied
     * before the ad-derived fields are set, and adType is fixed at 1 for every instance.
     */
    public BookInfoItem(@NonNull Book book, String pageTrackInfo, String reformCoupon, Advertisement advertisement, int used) {
        super(pageTrackInfo, advertisement, used);
        createByBook(book);
        maxDiscountToShow = reformCoupon;
        adType = 1;
        actionType = advertisement.getActionType();
        showInfoTypes = advertisement.getShowInfoTypes();
    }

    @Override
    public void setData(Data data) {
        // data must be a Book, otherwise the cast throws ClassCastException. maxDiscountToShow,
        // actionType and showInfoTypes keep their constructor values.
        createByBook((Book) data);
    }

    public BookInfoItem(@NonNull Book book, String pageTrackInfo, Advertisement advertisement, int used) {
        // Here the discount text always comes from the advertisement rather than from a
        // caller-supplied coupon.
        this(book, pageTrackInfo, advertisement.getExtendMaxDiscount(), advertisement, used);
    }

    /**
     * Plain field copy from Book; limitedTime is the only value that is converted.
     */
    private void createByBook(@NonNull Book book) {
        id = book.bookId;
        coverUrl = book.cover;
        title = book.title;
        summary = book.summary;
        vipStatus = book.vipStatus;
        price = book.price;
        authors = book.authors;
        mainTag = book.mainTag;
        score = book.score;
        vipEnd = book.vipEnd;
        du = book.du;
        newPrice = book.newPrice;
        categoryName = book.categoryName;
        categories = book.categories;
        hasAd = book.hasAd;
        spEndTime = book.spEndTime;
        spEndPrice = book.spEndPrice;
        // Multiplied in long arithmetic, so a Book value of 3600 becomes 3600000.
        limitedTime = book.limitedTime * 1000L;
        allowFreeRead = book.allowFreeRead;
        traceId = book.traceId;
        wordCount = book.wordCount;
        reason = book.reason;
    }

    @Override
    public void ensureShowInfo() {
        if (null == showInfoTypes || showInfoTypes.length == 0) {
            showInfoTypes = new String[]{"category"};
        }
    }

    @Override
    public boolean areContentsTheSame(FeedItem newItem) {
        if (!super.areContentsTheSame(newItem)) {
            return false;
        }
        if (!(newItem instanceof BookInfoItem)) {
            return false;
        }
        BookInfoItem item = (BookInfoItem) newItem;
        // Strings go through TextUtils.equals, so two nulls match. This item's categories must be
        // non-null, so an item without categories never counts as the same. showInfoTypes is
        // compared by reference, so equal contents in different array instances count as
        // different.
        return TextUtils.equals(coverUrl, item.coverUrl) &&
                TextUtils.equals(title, item.title) &&
                TextUtils.equals(summary, item.summary) &&
                vipStatus == item.vipStatus &&
                price == item.price &&
                TextUtils.equals(authors, item.authors) &&
                TextUtils.equals(mainTag, item.mainTag) &&
                score == item.score &&
                vipEnd == item.vipEnd &&
                TextUtils.equals(du, item.du) &&
                newPrice == item.newPrice &&
                categories != null && categories.equals(item.categories) &&
                hasAd == item.hasAd &&
                spEndTime == item.spEndTime &&
                spEndPrice == item.spEndPrice &&
                limitedTime == item.limitedTime &&
                allowFreeRead == item.allowFreeRead &&
                TextUtils.equals(adTrackInfo, item.adTrackInfo) &&
                TextUtils.equals(adId, item.adId) &&
                TextUtils.equals(traceId, item.traceId) &&
                TextUtils.equals(actionType, item.getActionType()) &&
                showInfoTypes == item.showInfoTypes &&
                wordCount == item.wordCount &&
                TextUtils.equals(reason, item.reason);
    }

    public String getCover() {
        return coverUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public double getPrice() {
        return price;
    }

    @Override
    public String getAuthors() {
        return authors;
    }

    public String getMainTag() {
        return mainTag;
    }

    public double getScore() {
        return score;
    }

    /**
     * Set from the advertisement at construction; setData does not change it.
     */
    public String getActionType() {
        return actionType;
    }

    public String[] getShowInfoTypes() {
        return showInfoTypes;
    }

    public String getReason() {
        return reason;
    }
}
