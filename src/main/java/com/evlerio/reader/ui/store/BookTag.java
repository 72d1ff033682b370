/*
 * Maps store items of four kinds to a display tag, made of a label string resource and a drawable,
 * taken from a fixed static table. Each getBookTag overload checks its item in its own priority
 * order and returns either a shared instance from sTagMap or null when no tag applies. Helpers
 * such as isFreeBook, isVipContent and getDiscount feed the BookInfoItem path. The table is filled
 * once in the static initializer, and getDiscount writes a formatted discount into the shared
 * entry before returning it.
 */
package com.evlerio.reader.ui.store;

import android.text.TextUtils;
import android.util.SparseArray;

import com.evlerio.reader.domain.store.StoreIdChecker;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.store.R;

import java.text.DecimalFormat;

public class BookTag {
    public static final int TAG_DISCOUNT = 4;
    public static final int TAG_FREE = 2;
    public static final int TAG_ILLEGAL = -1;
    public static final int TAG_IMG_DISCOUNT = 9;
    public static final int TAG_LIMIT_FREE = 3;
    public static final int TAG_LIMIT_VIP = 7;
    public static final int TAG_NUM_DISCOUNT = 8;
    public static final int TAG_PURCHASED = 5;
    public static final int TAG_QUALITY = 10;
    public static final int TAG_READ = 1;
    public static final int TAG_VIP = 6;
    /**
     * The pattern prints at least one integer digit and one or two decimals, so 3.0 becomes "3.0"
     * and 4.25 becomes "4.25".
     */
    private static final DecimalFormat DF = new DecimalFormat("#0.0#");
    /**
     * Keyed by the TAG_ constants, so every lookup of a given type returns the same object.
     */
    private static SparseArray<BookTag> sTagMap;
    /**
     * In this class, only getDiscount sets this field, and it does so on the shared
     * TAG_NUM_DISCOUNT entry.
     */
    public String otherInfo;

    public int tagId;
    public int type;

    public int drawableId;

    public BookTag(int type, int tagId, int drawableId) {
        this.type = type;
        this.tagId = tagId;
        this.drawableId = drawableId;
    }

    static {
        sTagMap = new SparseArray<>();
        sTagMap.put(TAG_READ, new BookTag(TAG_READ, R.string.store__feed_book_tag_read, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_FREE, new BookTag(TAG_FREE, R.string.store__feed_book_tag_free, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_LIMIT_FREE, new BookTag(TAG_LIMIT_FREE, R.string.store__feed_book_tag_limit_free, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_DISCOUNT, new BookTag(TAG_DISCOUNT, R.string.store__feed_book_tag_discount, R.drawable.store__feed_book_tag_num_discount));
        sTagMap.put(TAG_PURCHASED, new BookTag(TAG_PURCHASED, R.string.store__feed_book_tag_purchased, R.drawable.store__feed_book_tag_purchased));
        sTagMap.put(TAG_VIP, new BookTag(TAG_VIP, R.string.store__feed_book_tag_vip, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_LIMIT_VIP, new BookTag(TAG_LIMIT_VIP, R.string.store__feed_book_tag_limit_vip, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_LIMIT_VIP, new BookTag(TAG_LIMIT_VIP, R.string.store__feed_book_tag_limit_vip, R.drawable.store__feed_book_tag_vip));
        sTagMap.put(TAG_NUM_DISCOUNT, new BookTag(TAG_NUM_DISCOUNT, R.string.store__feed_book_tag_num_discount, R.drawable.store__feed_book_tag_num_discount));
        // The image-discount tag has no label string (tagId -1), only the drawable.
        sTagMap.put(TAG_IMG_DISCOUNT, new BookTag(TAG_IMG_DISCOUNT, -1, R.drawable.store__feed_book_tag_num_discount));
        sTagMap.put(TAG_QUALITY, new BookTag(TAG_QUALITY, R.string.store__feed_book_tag_recommend, R.drawable.store__feed_book_tag_vip));
    }

    public static boolean isVipContent(BookInfoItem item) {
        boolean result = false;
        if (item == null) {
            return false;
        }
        if (item.vipStatus > 0) {
            result = true;
        }
        return result;
    }

    public static boolean isVipLimitedFree(BookInfoItem item) {
        boolean result = false;
        if (item == null) {
            return false;
        }
        // Requires both a positive vipStatus and a positive vipEnd, so plain VIP content with no
        // end value is not counted.
        if (isVipContent(item) && item.vipEnd > 0) {
            result = true;
        }
        return result;
    }

    public static boolean isFreeBook(BookInfoItem item) {
        if (item == null) {
            return false;
        }
        boolean result = false;
        // A value of -1 means the field is unset. If price is -1, the result is false; if newPrice
        // is -1, price decides. Examples: price 5 with newPrice 0 gives true, price 0 with
        // newPrice -1 gives true, and price 0 with newPrice 2 gives false.
        if (-1.0d != item.price) {
            if (-1.0d != item.newPrice) {
                if (0.0d == item.newPrice) {
                    result = true;
                }
                return result;
            } else if (0.0d == item.price) {
                result = true;
            }
            return result;
        }
        return false;
    }

    public static boolean isFreeAdBook(BookInfoItem item) {
        if (item == null) {
            return false;
        }
        boolean result = false;
        if (item.hasAd > 0) {
            result = true;
        }
        return result;
    }

    public static boolean isImgBooktag(BookInfoItem item) {
        if (item == null) {
            return false;
        }
        return !TextUtils.isEmpty(item.du);
    }

    public static BookTag getDiscount(BookInfoItem item) {
        double ratio;
        float maxDiscount;
        if (item == null || TextUtils.isEmpty(item.maxDiscountToShow)) {
            return null;
        }
        try {
            maxDiscount = Float.parseFloat(item.maxDiscountToShow);
        } catch (Exception e) {
            return null;
        }
        // Capping at 0.99 means a ratio of 1 or more, which is no real discount, never produces a
        // tag.
        float min = Math.min(maxDiscount, 0.99f);
        // A missing or non-positive input sets the ratio to -1, which the next check rejects.
        if (item.newPrice <= 0.0d || item.spEndTime <= 0 || item.spEndPrice <= 0.0d) {
            ratio = -1.0d;
        } else {
            ratio = item.newPrice / item.spEndPrice;
        }
        if (ratio <= 0.0d || ratio > min) {
            return null;
        }
        // This is the shared map entry, so each call overwrites its otherInfo for every holder of
        // the object.
        BookTag bookTag = sTagMap.get(TAG_NUM_DISCOUNT);
        // Example: newPrice 3 and spEndPrice 10 give a ratio of 0.3. Math.round(30.0) is 30, and
        // 30 / 10 is 3.0, which formats to "3.0". A ratio of 0.456 rounds to 46 and becomes "4.6".
        bookTag.otherInfo = DF.format(Math.round(ratio * 100.0d) / 10.0f);
        return bookTag;
    }

    public static BookTag getBookTag(FictionItem item) {
        if (item == null) {
            return null;
        }
        if (item.hasAd) {
            return sTagMap.get(TAG_FREE);
        }
        // For fictions, an ad-supported item outranks a zero price, and both outrank the VIP and
        // discount checks.
        if (item.price == 0) {
            return sTagMap.get(TAG_LIMIT_FREE);
        }
        // The read tag applies only while limitedTime, compared as epoch milliseconds, is still in
        // the future and allowFreeRead is true. Otherwise the VIP and discount tags are tried.
        if (item.limitedTime <= System.currentTimeMillis() || !item.allowFreeRead) {
            if (item.isVip && item.vipEnd > 0) {
                return sTagMap.get(TAG_LIMIT_VIP);
            }
            if (item.isVip) {
                return sTagMap.get(TAG_VIP);
            }
            if (item.allowDiscount) {
                return sTagMap.get(TAG_DISCOUNT);
            }
            return null;
        }
        return sTagMap.get(TAG_READ);
    }

    public static BookTag getBookTag(BookInfoItem item) {
        if (item == null) {
            return null;
        }
        // The priority is purchased, then image discount, then numeric discount, then free, then
        // VIP. A purchase is looked up only for ids that pass StoreIdChecker.
        if (StoreIdChecker.checkBookId(item.id) && StoreUtils.get().isPurchased(item.id)) {
            return sTagMap.get(TAG_PURCHASED);
        }
        if (isImgBooktag(item)) {
            return sTagMap.get(TAG_IMG_DISCOUNT);
        }
        BookTag discount = getDiscount(item);
        if (discount != null) {
            return discount;
        }
        if (isFreeBook(item) || isFreeAdBook(item)) {
            return sTagMap.get(TAG_FREE);
        }
        // Here allowFreeRead is an int, and only the value 1 allows the read tag.
        if (item.limitedTime <= System.currentTimeMillis() || 1 != item.allowFreeRead) {
            if (isVipLimitedFree(item)) {
                return sTagMap.get(TAG_LIMIT_VIP);
            }
            if (isVipContent(item)) {
                return sTagMap.get(TAG_VIP);
            }
            return null;
        }
        return sTagMap.get(TAG_READ);
    }

    public static BookTag getBookTag(AudioBookItem item) {
        if (item == null) {
            return null;
        }
        // A VIP audio book shows the VIP tag even when it is also marked as quality.
        if (item.isVip) {
            return sTagMap.get(TAG_VIP);
        }
        if (item.isQuality) {
            return sTagMap.get(TAG_QUALITY);
        }
        return null;
    }

    public static BookTag getBookTag(ComicBookItem item) {
        if (item == null) {
            return null;
        }
        // Only a vipStatus of exactly 1 counts. Other positive values get no tag, unlike the > 0
        // test used for BookInfoItem.
        if (item.vipStatus == 1) {
            return sTagMap.get(TAG_VIP);
        }
        return null;
    }

    public static BookTag getBookTag(int type) {
        // SparseArray returns null for keys it does not hold, such as TAG_ILLEGAL.
        return sTagMap.get(type);
    }
}
