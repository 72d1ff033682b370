/*
 * Wraps a BookDetail for the store detail screen, exposing its fields in display form. It derives
 * the comic, free and on-sale flags from the book id, price and platform data. Shelf, purchase and
 * favourite states are not part of BookDetail; callers set them here and read them back.
 */
package com.evlerio.home.store;

import android.content.Context;
import android.text.TextUtils;

import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.shelf.BookDetail;

import java.util.ArrayList;

public class StoreDetailBookInfo {

    private boolean isInShelf = false;
    private boolean isPurchased = false;
    private boolean isFav = false;

    private final BookDetail mBookDetail;

    public StoreDetailBookInfo(BookDetail bookDetail) {
        mBookDetail = bookDetail;
    }

    public void setInShelf(boolean inShelf) {
        isInShelf = inShelf;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public boolean isInShelf() {
        return isInShelf;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public boolean isFav() {
        return isFav;
    }

    public String getBookId() {
        return mBookDetail.mBookId;
    }

    public String getAuthorId() {
        return mBookDetail.mAuthorId;
    }

    public String getBookTitle() {
        return mBookDetail.mTitle;
    }

    public String getCoverUri() {
        return mBookDetail.mCoverUri;
    }

    public String getAuthor() {
        // Line breaks between author names become commas, so "A\nB" gives "A,B".
        return mBookDetail.mAuthor.replace("\n",",");
    }

    public String getScore() {
        return mBookDetail.mScore;
    }

    public boolean isPublicBook() {
        // The book id alone decides whether this is a public book; isComic, isOnSale and isFree
        // all branch on it.
        if (BookUiUtils.checkBookId(mBookDetail.mBookId)) {
            return true;
        }

        return false;
    }

    public boolean isVipFree() {
        return mBookDetail.mIsVipFree;
    }

    public boolean isComic() {
        return !isPublicBook() && BookUiUtils.checkComicId(mBookDetail.mBookId);
    }

    public float getWordCountByTenThousand() {
        // Word count in ten-thousands, rounded up to one decimal: 123456 / 1000 = 123.456, ceil
        // gives 124, and dividing by 10 gives 12.4.
        return (float) Math.ceil((float) mBookDetail.mWordCount / 1000) / 10;
    }

    public String getBookPrice() {
        return mBookDetail.mPrice;
    }

    public float getOriginPrice() {
        // mPrice must hold a parsable number, or Float.parseFloat throws NumberFormatException.
        return Float.parseFloat(mBookDetail.mPrice);
    }

    public float getDiscountPrice() {
        // Without a new price, the discount price equals the original, so callers can compare the
        // two to spot a discount.
        if (!TextUtils.isEmpty(mBookDetail.mNewPrice)) {
            return Float.parseFloat(mBookDetail.mNewPrice);
        } else {
            return getOriginPrice();
        }
    }

    public boolean isFinished() {
        return mBookDetail.isFinished;
    }

    public String[] getBookLabels() {
        ArrayList<String> bookLabels = new ArrayList<String>();
        // The category comes first, then the tags with repeats, nulls and the text "null" left
        // out: category "A" with tags ["A", null, "null", "B"] gives ["A", "B"].
        if (!TextUtils.isEmpty(mBookDetail.mCategory)) {
            bookLabels.add(mBookDetail.mCategory);
        }

        if (mBookDetail.mTags != null) {
            for (String s: mBookDetail.mTags) {
                if (bookLabels.contains(s) || s == null || "null".equals(s)) {
                    continue;
                }
                bookLabels.add(s);
            }
        }
        return bookLabels.toArray(new String[0]);
    }

    public String getBookContentInfo(Context context) {
        return getBookContentString(context, mBookDetail);
    }

    private String getBookContentString(Context context, BookDetail bookdetail) {
        StringBuilder stringBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(bookdetail.mContent)) {
            stringBuilder.append(bookdetail.mContent);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    public BookDetail getBookDetail() {
        return mBookDetail;
    }

    public boolean isOnSale() {
        if (isPublicBook()) {
            // A public book is on sale only when its platform list includes "Android"; other books
            // use the stored flag.
            return mBookDetail.mSupportPlatforms.contains("Android");
        } else {
            return mBookDetail.isOnSale;
        }
    }

    public boolean isFree() {
        if (!isPublicBook()) {
            // A non-public book with ads or with a price of 0 counts as free; a public book never
            // does here.
            return mBookDetail.mHasAd || Float.parseFloat(mBookDetail.mPrice) == 0.0f;
        }
        return false;
    }

}
